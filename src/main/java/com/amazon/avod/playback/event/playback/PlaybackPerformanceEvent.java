/*
 * Wraps a playback performance report as a playback event stamped with a position. The timestamp
 * and the report must both be non-null or construction throws NullPointerException, and the report
 * is kept by reference.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;

public class PlaybackPerformanceEvent extends PlaybackEvent {
    @Nonnull private final PlaybackPerformanceReport mPlaybackPerformanceReport;

    public PlaybackPerformanceEvent(@Nonnull final TimeSpan eventTimeStamp, @Nonnull final PlaybackPerformanceReport playbackPerformanceReport) {
        super(eventTimeStamp);
        mPlaybackPerformanceReport = Preconditions.checkNotNull(playbackPerformanceReport, "playbackPerformanceReport");
    }

    @Nonnull
    public PlaybackPerformanceReport getPlaybackPerformanceReport() {
        return mPlaybackPerformanceReport;
    }
}
