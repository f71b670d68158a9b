package com.amazon.avod.playback.player;

import com.amazon.avod.connectivity.ExponentialBackoff;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Supplies the live time window start threshold in milliseconds. It is either fixed or grown
 * through an ExponentialBackoff.
 */
public class PlaybackLiveTimeWindowTracker {
    private final boolean mIsExponentialTimeWindowStartThresholdEnabled;
    private final long mTimeWindowStartThreshold;
    private long mCurrentLiveWindowsStartTimeThreshold;

    private final ExponentialBackoff mExponentialBackoff;

    public  PlaybackLiveTimeWindowTracker(@Nonnull final PlaybackConfig playbackConfig){
        // The configured start threshold is used twice, as the fixed value and as the backoff's
        // starting value. The max and factor also come from config.
        this(playbackConfig.isExponentialTimeWindowStartThresholdEnabled(),
                playbackConfig.getTimeWindowStartThreshold().getTotalMilliseconds(),
                new ExponentialBackoff(playbackConfig.getTimeWindowStartThreshold().getTotalMilliseconds(),
                        playbackConfig.getTimeWindowStartMaxThreshold().getTotalMilliseconds(),
                        playbackConfig.getExponentialTimeWindowStartFactor()));
    }

    @VisibleForTesting PlaybackLiveTimeWindowTracker(final boolean isExponentialThresholdEnabled,
                                         final long timeWindowStartThreshold,
                                         @Nonnull
                                         final ExponentialBackoff exponentialBackoff) {
        this.mIsExponentialTimeWindowStartThresholdEnabled = isExponentialThresholdEnabled;
        this.mTimeWindowStartThreshold = timeWindowStartThreshold;
        // Seeded with the configured value, so getCurrentLiveWindowStartThreshold has a value
        // before getTimeWindowStartThreshold is ever called.
        this.mCurrentLiveWindowsStartTimeThreshold = this.mTimeWindowStartThreshold;
        mExponentialBackoff = Preconditions.checkNotNull(exponentialBackoff,
                "exponentialBackoff");
    }

    /**
     * Only resets the backoff. The stored current threshold keeps its last value until
     * getTimeWindowStartThreshold runs again.
     */
    public void disableCurrentSessionTimeWindowStartThreshold() {
        mExponentialBackoff.reset();
    }

    /**
     * @return current time window start threshold as it is updated after the call to
     * {@link #getTimeWindowStartThreshold()}
     */
    public long getCurrentLiveWindowStartThreshold() {
        return mCurrentLiveWindowsStartTimeThreshold;
    }

    /**
     * Returns the live time window start threshold:
     * <ul>
     * <li> If the exponential threshold is disabled, the configured threshold is returned unchanged. </li>
     * <li> Otherwise the next exponential backoff value is returned and stored as the value of
     * {@link #getCurrentLiveWindowStartThreshold()}. </li>
     * </ul>
     * @return current live time window start threshold
     */
    public long getTimeWindowStartThreshold() {
        // When disabled, the backoff is never advanced and the current threshold stays at the
        // configured value.
        if(!mIsExponentialTimeWindowStartThresholdEnabled) {
            return mTimeWindowStartThreshold;
        }

        // Each call advances the backoff, so calling this twice moves it two steps.
        return mCurrentLiveWindowsStartTimeThreshold = mExponentialBackoff.nextBackoffMillis();
    }
}
