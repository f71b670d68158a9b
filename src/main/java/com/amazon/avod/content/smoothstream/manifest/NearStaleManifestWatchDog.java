package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.media.framework.util.GrowthCalculatorOnDurationBasedSlidingWindow;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.pmet.ContentTypePivot;
import com.amazon.avod.pmet.PlaybackPmetMetric;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Live Manifest Stale Watchdog. {@link NearStaleManifestWatchDog#observeAndReport} will be called each time AMM attempts to
 * fetch manifests. This class will check the live manifests' overall growth trend in a configurable duration of
 * window, and will report {@code SlowManifest} PlaybackEvent if it consistently falls behind for some amount of time,
 * will also report the gained time to PMET for troubleshooting purposes.
 */

public class NearStaleManifestWatchDog {
    private final VideoSpecification mVideoSpecification;
    private final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;
    /**
     * These are overwritten on every observeAndReport call and read by the reporting it triggers,
     * so log and event text always describe the latest pair of periods. getReportableString needs
     * them set, so reporting must run only from observeAndReport.
     */
    private PeriodView.Period mCurrentPeriod;
    private PeriodView.Period mPreviousPeriod;
    private String mCdn;
    private String mOrigin;
    private final Stopwatch mStopwatch;
    private final GrowthCalculatorOnDurationBasedSlidingWindow mGrowthCalculatorOnDurationBasedSlidingWindow;

    private final PlaybackEventReporter mPlaybackEventReporter;
    private final float mSlowManifestThreshold;

    public NearStaleManifestWatchDog(final PlaybackEventReporter playbackEventReporter,
                                     final VideoSpecification videoSpecification,
                                     final long growthCalculatorWindowCapacity) {
        // The stopwatch begins unstarted, so the first observeAndReport records an elapsed time of
        // zero and only then starts timing.
        this(new GrowthCalculatorOnDurationBasedSlidingWindow(growthCalculatorWindowCapacity),
             Stopwatch.createUnstarted(Tickers.androidTicker()),
             playbackEventReporter,
             videoSpecification,
             PlaybackPmetMetricReporter.getInstance(),
             RefreshableManifestValidator.RefreshableManifestValidatorConfig.getInstance().getSlowManifestThresholdFactor());
    }

    public NearStaleManifestWatchDog(@Nonnull final GrowthCalculatorOnDurationBasedSlidingWindow growthCalculatorOnDurationBasedSlidingWindow,
                              @Nonnull final Stopwatch stopwatch,
                              @Nonnull final PlaybackEventReporter playbackEventReporter,
                              @Nonnull final VideoSpecification videoSpecification,
                              @Nonnull final PlaybackPmetMetricReporter playbackPMETMetricReporter,
                              final float liveManifestSlowManifestThreshold) {
        mStopwatch = Preconditions.checkNotNull(stopwatch, "stopwatch");
        mGrowthCalculatorOnDurationBasedSlidingWindow =
                Preconditions.checkNotNull(growthCalculatorOnDurationBasedSlidingWindow, "growthCalculatorOnDurationBasedSlidingWindow");
        mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        mPlaybackPmetMetricReporter = Preconditions.checkNotNull(playbackPMETMetricReporter, "playbackPmetMetricReporter");
        // Not range-checked. A SlowManifest event fires only when the growth factor is strictly
        // between 0 and this value, so a threshold of 0 or less disables it.
        mSlowManifestThreshold = liveManifestSlowManifestThreshold;
    }

    /**
     * Observes and records the gained time for only the last-most but one period and last-most period of the current
     * version of the manifest. Then it will report any gained time to PMET and will report
     * a SlowManifest error if it consistently falls behind.
     */
    public void observeAndReport(@Nonnull final PeriodView.Period previousPeriodInTheManifest,
                                 @Nonnull final PeriodView.Period lastMostPeriodInTheManifest,
                                 @Nullable final String cdn,
                                 @Nullable final String origin) {
        mCurrentPeriod = Preconditions.checkNotNull(lastMostPeriodInTheManifest, "currentLastPeriod");
        mPreviousPeriod = Preconditions.checkNotNull(previousPeriodInTheManifest, "previousLastPeriod");
        mCdn = cdn;
        mOrigin = origin;
        
        // Time since the previous call, because the stopwatch is restarted at the end of each
        // call.
        final long elapsedTimeMillisSinceLastUpdate = mStopwatch.elapsed(TimeUnit.MILLISECONDS);
        // Difference of the two periods' end times. For example, ends at 120,000 ms and 118,000 ms
        // give 2,000 ms. The difference is negative when the last period ends earlier.
        final long fragmentTimeDifferenceInOfLastMostPeriods = getLastFragmentTimeInPeriodInMillis(lastMostPeriodInTheManifest)
                - getLastFragmentTimeInPeriodInMillis(previousPeriodInTheManifest);
        // Recorded before reporting so the growth factor read in reportGrowth already includes
        // this sample.
        mGrowthCalculatorOnDurationBasedSlidingWindow.recordTimeLostAndGained(
                elapsedTimeMillisSinceLastUpdate,
                fragmentTimeDifferenceInOfLastMostPeriods);

        report(fragmentTimeDifferenceInOfLastMostPeriods);

        // restart the stopwatch
        mStopwatch.reset();
        // Restarted after reporting, so the time spent reporting is not counted in the next
        // interval.
        mStopwatch.start();
    }

    private void reportGrowth() {
        final double growthRate = mGrowthCalculatorOnDurationBasedSlidingWindow.getCurrentGrowthFactor();

        // Report a SlowManifest event if growth rate is lower than threshold
        if (growthRate <= 0 || growthRate >= mSlowManifestThreshold) {
            // A non-positive factor, or one at or above the threshold, is only logged. With a
            // threshold of 0.8, a factor of 0.5 reports SlowManifest while 0.9 or 0 does not.
            DLog.logf(getReportableString());
        } else {
            mPlaybackPmetMetricReporter.reportLivePlaybackSlowManifestEvent(mCdn, mOrigin, mVideoSpecification.getTitleId());

            if (mPlaybackEventReporter != null) {
                mPlaybackEventReporter.reportError("SlowManifest",
                                                   getReportableString(),
                                                   null,
                                                   mVideoSpecification.getTitleId(),
                                                   false);
            }
        }
    }

    /**
     * Report live playback statistics.
     */
    private void report(final long fragmentTimeDifferenceInOfLastMostPeriods) {

        // report the gained time in between the calls; only positive values are reported.
        if (fragmentTimeDifferenceInOfLastMostPeriods > 0L) {
            // Only positive gains reach PMET, at their full size: a 2,000 ms gain is reported
            // as 2,000.
            mPlaybackPmetMetricReporter.reportTimerMetric(
                    PlaybackPmetMetric.FRAGMENT_GAINED, null,
                    fragmentTimeDifferenceInOfLastMostPeriods,
                    ContentTypePivot.LIVE,
                    mCdn,
                    mOrigin,
                    mVideoSpecification.getTitleId());
        }
        // Growth is checked on every call, even when no time was gained.
        reportGrowth();
    }

    /**
     * @return the last fragment time in the period in milliseconds
     */
    private long getLastFragmentTimeInPeriodInMillis(final PeriodView.Period period) {
        // The conversion truncates, so 1,999,999 ns becomes 1 ms.
        return TimeUnit.NANOSECONDS
                .toMillis(period.getTimeRangeInNanos().upperEndpoint());
    }

    private String getReportableString() {
        // Locale.US keeps the growth rate's decimal separator a dot whatever the device locale.
        return String.format(Locale.US,
                             "manifest-growth current_period_id : %s, previous_period_id : %s, growth_rate : %f, " +
                                     "gained_time_millis: %d, elapsed_time_millis in the window: %d, " +
                                     "accumulated_fragments_in_millis in the window : %d window_size : %d ",
                             mCurrentPeriod.getId(),
                             mPreviousPeriod.getId(),
                             mGrowthCalculatorOnDurationBasedSlidingWindow.getCurrentGrowthFactor(),
                             mGrowthCalculatorOnDurationBasedSlidingWindow.getNetGain(),
                             mGrowthCalculatorOnDurationBasedSlidingWindow.getTotalElapsedTime(),
                             mGrowthCalculatorOnDurationBasedSlidingWindow.getTotalGainedTime(),
                             mGrowthCalculatorOnDurationBasedSlidingWindow.getMaxWindowDuration());
    }
}
