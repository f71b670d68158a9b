package com.amazon.avod.content.dash.quality.heuristic;

/**
 * Read access to the settings of the throughput based bitrate selector.
 */
public interface ThroughputBitrateSelectorConfig {
    int getConfidenceLevelCount();
    int getMinConfidenceScore();
}
