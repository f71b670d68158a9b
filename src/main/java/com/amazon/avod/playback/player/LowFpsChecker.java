package com.amazon.avod.playback.player;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.PlaybackPerformanceReport.PlaybackPerformanceSeverity;
import com.amazon.avod.playback.event.playback.PlaybackPerformanceEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Checks, once per check interval, whether the rendered playback time kept up with real time. An
 * interval whose rendered progress falls behind the elapsed real time by more than the drift
 * threshold is a low-fps interval; after the configured number of them in a row a performance
 * event is posted and the count starts again.
 */
public class LowFpsChecker {
    private final PlaybackEventTransport mEventTransport;
    private final long mCheckIntervalInNanos;
    private final long mDriftThresholdInNanos;
    private final int mConsecutiveIntervalsRequired;

    private long mIntervalStartRenderedNanos;
    private long mIntervalStartSystemNanos;
    private int mConsecutiveLowFpsIntervals;

    public LowFpsChecker(@Nonnull final PlaybackConfig config, @Nonnull final PlaybackEventTransport eventTransport) {
        Preconditions.checkNotNull(config, "config");
        mEventTransport = Preconditions.checkNotNull(eventTransport, "eventTransport");
        mCheckIntervalInNanos = config.getRenderedTimeCheckIntervalMillis().getTotalNanoSeconds();
        mDriftThresholdInNanos = config.getRealtimeDriftThresholdMillis().getTotalNanoSeconds();
        mConsecutiveIntervalsRequired = config.getConsecutiveLowFpsIntervalsRequired();
    }

    /**
     * Starts a new interval at the given rendered time and forgets earlier low-fps intervals.
     */
    public void reset(final long currentPlaybackTimeInNanos) {
        mIntervalStartRenderedNanos = currentPlaybackTimeInNanos;
        mIntervalStartSystemNanos = systemNanos();
        mConsecutiveLowFpsIntervals = 0;
    }

    public void validateRenderedTimesMatchRealTime(final long renderedTimeInNanos) {
        final long now = systemNanos();
        final long systemElapsed = now - mIntervalStartSystemNanos;
        if (systemElapsed < mCheckIntervalInNanos) {
            return;
        }
        final long renderedElapsed = renderedTimeInNanos - mIntervalStartRenderedNanos;
        if (systemElapsed - renderedElapsed > mDriftThresholdInNanos) {
            mConsecutiveLowFpsIntervals++;
        } else {
            mConsecutiveLowFpsIntervals = 0;
        }
        mIntervalStartRenderedNanos = renderedTimeInNanos;
        mIntervalStartSystemNanos = now;

        if (mConsecutiveLowFpsIntervals >= mConsecutiveIntervalsRequired) {
            final String details = String.format("Rendered %d ms in the last %d ms, %d intervals in a row behind real time",
                    TimeUnit.NANOSECONDS.toMillis(renderedElapsed), TimeUnit.NANOSECONDS.toMillis(systemElapsed),
                    mConsecutiveLowFpsIntervals);
            DLog.warnf("Low fps: %s", details);
            final TimeSpan reportTime = TimeSpan.fromMilliseconds(TimeUnit.NANOSECONDS.toMillis(renderedTimeInNanos));
            mEventTransport.postEvent(new PlaybackPerformanceEvent(reportTime,
                    new PlaybackPerformanceReport(reportTime, PlaybackPerformanceSeverity.MAJOR, "Low fps detected.", details)));
            mConsecutiveLowFpsIntervals = 0;
        }
    }

    private static long systemNanos() {
        return TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
    }
}
