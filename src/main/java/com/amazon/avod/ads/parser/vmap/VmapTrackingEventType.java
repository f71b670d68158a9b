package com.amazon.avod.ads.parser.vmap;

/**
 * The values of the VMAP Tracking "event" attribute.
 */
public enum VmapTrackingEventType {
    breakStart,
    breakEnd,
    error
}
