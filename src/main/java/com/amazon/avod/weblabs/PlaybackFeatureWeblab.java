package com.amazon.avod.weblabs;

/**
 * Playback features that are gated by a weblab.
 */
public enum PlaybackFeatureWeblab {
    /**
     * Inserting a constant before another shifts that one's ordinal(), so add new ones at the end.
     */
    MIYAGI,
    DAG_BASED_PLAYBACK
}
