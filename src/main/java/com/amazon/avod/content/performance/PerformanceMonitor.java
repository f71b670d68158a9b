package com.amazon.avod.content.performance;

import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.playback.PlaybackPerformanceReport;

/**
 * Watches the playback performance of a content session from when its downloading begins until it ends.
 */
public interface PerformanceMonitor {
    void begin(ContentAccessor accessor, ContentSessionState state, StreamIndex videoStream);

    void end();

    void setPlaybackPerformanceReport(PlaybackPerformanceReport playbackPerformanceReport);
}
