package com.amazon.avod.qos.reporter;

/**
 * The kinds of next up card the player shows. Reported as given by the caller.
 */
public enum NextUpCardType {
}
