package com.amazon.avod.content;

/**
 * Whether a content session is attached to a player, and if so whether the player has loaded it.
 */
public enum PlayerBindState {
    UNATTACHED,
    ATTACHED_LOADING,
    ATTACHED_LOADED
}
