/*
 * Implements all three monitor methods as empty bodies, so a session can call begin, end and the
 * report setter in any order without any state being stored or changed.
 */
package com.amazon.avod.content.performance;

import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.playback.PlaybackPerformanceReport;

/**
 * A monitor that watches nothing, used where performance monitoring is turned off.
 */
public class NoOpPerformanceMonitor implements PerformanceMonitor {
    /**
     * The arguments are ignored, so nothing is held between begin and end.
     */
    @Override
    public void begin(final ContentAccessor accessor, final ContentSessionState state, final StreamIndex videoStream) {
    }

    @Override
    public void end() {
    }

    @Override
    public void setPlaybackPerformanceReport(final PlaybackPerformanceReport playbackPerformanceReport) {
    }
}
