package com.amazon.avod.media.playback.pipeline;

import com.amazon.avod.util.DLog;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Times one step at a time and logs how long a step took when it took longer than a threshold
 * (50 ms by default), so only slow calls show up in the log.
 */
public final class ConditionalLoggingTimer {
    private static final long DEFAULT_THRESHOLD_MILLIS = 50;

    private final long mThresholdNanos;
    private long mStartNanos;

    @Nonnull
    public static ConditionalLoggingTimer create() {
        return new ConditionalLoggingTimer(DEFAULT_THRESHOLD_MILLIS);
    }

    private ConditionalLoggingTimer(final long thresholdMillis) {
        mThresholdNanos = TimeUnit.MILLISECONDS.toNanos(thresholdMillis);
    }

    public void start() {
        mStartNanos = System.nanoTime();
    }

    /**
     * @param stepDescription what was timed, for the log line
     */
    public void stop(@Nonnull final String stepDescription) {
        final long elapsedNanos = System.nanoTime() - mStartNanos;
        if (elapsedNanos > mThresholdNanos) {
            DLog.logf("%s took %d ms", stepDescription, TimeUnit.NANOSECONDS.toMillis(elapsedNanos));
        }
    }
}
