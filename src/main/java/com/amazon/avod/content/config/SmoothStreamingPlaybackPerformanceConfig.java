package com.amazon.avod.content.config;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Server-overridable settings of the streaming playback performance monitor. The content session
 * factories hand it to the monitor; its settings are read there.
 */
public class SmoothStreamingPlaybackPerformanceConfig extends MediaConfigBase {
    public static final SmoothStreamingPlaybackPerformanceConfig INSTANCE = new SmoothStreamingPlaybackPerformanceConfig();

    SmoothStreamingPlaybackPerformanceConfig() {
    }
}
