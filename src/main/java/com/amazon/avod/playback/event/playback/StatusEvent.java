/*
 * Samples renderer status at a playback time. It records when the last frame was rendered, when
 * video and audio were last submitted to the native layer, and optional renderer performance data.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.support.RendererPerformanceData;
import com.amazon.avod.playback.event.PlaybackEvent;
import javax.annotation.Nullable;

public class StatusEvent extends PlaybackEvent {
    /**
     * The three long times are stored as given with no conversion, unlike the playback time, which
     * goes into a TimeSpan.
     */
    private final long mLastRenderedTimestampInNanoseconds;
    private final long mLastSubmittedVideoToNativeInNanos;
    private final long mLastSubmittedAudioToNativeInNanos;
    /**
     * May be null; it is stored and returned as given.
     */
    @Nullable private final RendererPerformanceData mRendererPerformanceData;

    public StatusEvent(final long playbackTimeInNanoseconds, final long lastRenderedTimestampInNanoseconds, final long lastSubmittedVideoToNativeInNanos, final long lastSubmittedAudioToNativeInNanos, @Nullable final RendererPerformanceData rendererPerformanceData) {
        // The raw playback time is wrapped in a new TimeSpan and becomes the event timestamp, so
        // it is never null here; the session id stays null.
        super(new TimeSpan(playbackTimeInNanoseconds));
        mLastRenderedTimestampInNanoseconds = lastRenderedTimestampInNanoseconds;
        mLastSubmittedVideoToNativeInNanos = lastSubmittedVideoToNativeInNanos;
        mLastSubmittedAudioToNativeInNanos = lastSubmittedAudioToNativeInNanos;
        mRendererPerformanceData = rendererPerformanceData;
    }

    public long getLastRenderedTimestampInNanoseconds() {
        return mLastRenderedTimestampInNanoseconds;
    }

    public long getLastSubmittedVideoToNativeInNanos() {
        return mLastSubmittedVideoToNativeInNanos;
    }

    public long getLastSubmittedAudioToNativeInNanos() {
        return mLastSubmittedAudioToNativeInNanos;
    }

    @Nullable
    public RendererPerformanceData getRendererPerformanceData() {
        return mRendererPerformanceData;
    }
}
