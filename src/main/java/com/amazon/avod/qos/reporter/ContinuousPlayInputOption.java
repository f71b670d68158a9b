package com.amazon.avod.qos.reporter;

/**
 * The choices a user has on a continuous play (next up / skip) card.
 */
public enum ContinuousPlayInputOption {
    Hide,
    Follow;
}
