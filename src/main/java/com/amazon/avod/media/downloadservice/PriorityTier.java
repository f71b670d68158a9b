package com.amazon.avod.media.downloadservice;

/**
 * The tiers of download requests, most urgent first. Requests of a tier run before those of the tiers below it.
 */
public enum PriorityTier {
    /** Content that is playing now. */
    PRIMARY,
    /** Secondary content that the playback needs (ads, plugins). */
    AUXILIARY_REQUIRED,
    /** Secondary content that the playback can do without. */
    AUXILIARY,
    /** Prefetching for later playbacks. */
    BACKGROUND
}
