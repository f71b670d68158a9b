package com.amazon.avod.media.ads;

/**
 * Where an ad break falls in the main content.
 */
public enum AdPositionType {
    PRE_ROLL,
    MID_ROLL,
    POST_ROLL
}
