package com.amazon.avod.ads;

/**
 * How a title's ads are presented: as ad-supported (AVOD) playback, or as pre-roll ads on other offers (Draper).
 */
public enum AdsTreatmentUx {
    AVOD,
    DRAPER
}
