package com.amazon.avod.ads.parser.vast;

/**
 * The kinds of offset a VAST/VMAP document can give: the start or end of the content, a percentage of its
 * duration, or a time.
 */
public enum VastOffsetType {
    START,
    END,
    PERCENTAGE,
    TIME
}
