package com.amazon.avod.qos;

import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.event.PlaybackMetadataAvailableEvent;
import com.amazon.avod.playback.event.VideoQualityChangeEvent;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.event.playback.StatusEvent;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.reporter.internal.StandaloneEventReporter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Reports the highest bitrate achieved for current playback session.
 *
 * We calculate an estimated highest playable bitrate based on the available resolutions and video quality levels.
 * We need to determine it, otherwise we don't know if given bit rate is the highest or not.
 *
 * We measure the time from the moment of starting the download and achieving the desired bitrate.
 * For the duration that the desired bit-rate is achieved constantly we timeout and tell reporter how long did it take.
 * - if we lose the desired bit rate the timer resets.
 *
 * This PeakBitrateReachedEventReporter will register as the listener to the input PlaybackEventTransport.
 *
 * Each playback session must be associated with only one PeakBitrateReachedEventReporter instance.
 */
public class PeakBitrateReachedEventReporter {
    /**
     * Sentinel for both current and peak bitrate until the matching event has arrived.
     */
    private static final long UNAVAILABLE_BITRATE = -1L;
    private static final int BITS_IN_KILOBIT = 1000;

    @Nonnull
    private final QoSConfig mQoSConfig;
    @Nonnull
    private final PlaybackEventTransport mPlaybackEventTransport;
    @Nonnull
    private final StandaloneEventReporter mReporter;
    @Nonnull
    private final String mStreamingSessionId;
    @Nonnull
    private final Stopwatch mStopwatch;

    private boolean mPlaying;
    private long mCurrentBitsPerSecond = UNAVAILABLE_BITRATE;
    private long mTimeToBitrateMillis;
    private long mPeakBitrate = UNAVAILABLE_BITRATE;

    PeakBitrateReachedEventReporter(@Nonnull QoSConfig qoSConfig,
                                    @Nonnull PlaybackEventTransport playbackEventTransport,
                                    @Nonnull StandaloneEventReporter standaloneEventReporter,
                                    @Nonnull String streamingSessionId,
                                    @Nonnull Ticker ticker) {
        mQoSConfig = checkNotNull(qoSConfig, "qoSconfig");
        mPlaybackEventTransport = checkNotNull(playbackEventTransport, "playbackEventTransport");
        mReporter = checkNotNull(standaloneEventReporter, "standaloneEventReporter");
        mStreamingSessionId = checkNotNull(streamingSessionId, "streamingSessionId");
        // Subscribes itself from the constructor; each instance listens on its transport until it
        // unregisters.
        playbackEventTransport.registerEventBusHandler(this);
        mStopwatch = Stopwatch.createUnstarted(ticker);
    }

    public PeakBitrateReachedEventReporter(@Nonnull PlaybackEventTransport playbackEventTransport,
                                           @Nonnull StandaloneEventReporter standaloneEventReporter,
                                           @Nonnull String streamingSessionId) {
        this(QoSConfig.INSTANCE, playbackEventTransport, standaloneEventReporter, streamingSessionId, Tickers.androidTicker());
    }

    /**
     * Called when playback metadata becomes available; determines and reports the highest playable bitrate.
     */
    @Subscribe
    public void playbackMetadataAvailable(final PlaybackMetadataAvailableEvent event) {
        final VideoResolution[] availableResolutions = event.getAvailableResolutions();
        final VideoQualityLevel[] qualityLevels = event.getSortedVideoQualityLevels();
        // Empty arrays make this subscriber throw IllegalArgumentException.
        checkArgument(availableResolutions.length > 0, "There should be at least one resolution");
        checkArgument(qualityLevels.length > 0, "There should be at least one video quality level");

        VideoResolution resolution = availableResolutions[0];
        // Replaces the candidate with any resolution its band already satisfies or exceeds.
        for (final VideoResolution r : availableResolutions) {
            if (resolution.getResolutionBand().satisfiesOrExceeds(r.getWidth(), r.getHeight())) {
                resolution = r;
            }
        }

        VideoQualityLevel qualityLevel = qualityLevels[0];
        // Scans from the end of the sorted levels and takes the first one whose max size the band
        // does not exceed; if none does, level 0 is kept.
        for (int i = qualityLevels.length - 1; i >= 0; i--) {
            final VideoQualityLevel q = qualityLevels[i];
            if (resolution.getResolutionBand().doesNotExceed(q.getMaxWidth(), q.getMaxHeight())) {
                qualityLevel = q;
                break;
            }
        }

        // Bits per second; until this is set, statusEvent returns early.
        mPeakBitrate = qualityLevel.getBitrate();

        // Integer division truncates: 2500999 bps is reported as 2500 Kbps.
        final MetricsBuilder metricsBuilder = new MetricsBuilder()
                .eventSubtype("HighestPlayableBitrate")
                .streamingSessionId(mStreamingSessionId)
                .streamingBitRate(mPeakBitrate / BITS_IN_KILOBIT); // normalize to Kbps

        mReporter.reportMetric(QOSEventName.Information.toString(), metricsBuilder);
        DLog.logf("Reported highest playable bitrate: %s", mPeakBitrate);
    }

    /**
     * Whenever video quality switch happens we will reset the timeToBitrate and count time to new bitrate
     * @param event The event object of video quality
     */
    @Subscribe
    public void videoQualityChangeEvent(VideoQualityChangeEvent event) {
        // We hit a new bitrate, so save how long it took since we started the download
        if (mCurrentBitsPerSecond == UNAVAILABLE_BITRATE) {
            // First event
            if (!mStopwatch.isRunning()) {
                // Started by the first quality change, unless a resume already started it.
                mStopwatch.start();
            }
            // The first bitrate counts as reached at time 0; later ones record stopwatch time
            // since then, with paused time excluded.
            mTimeToBitrateMillis = 0;
        } else {
            // Next events
            mTimeToBitrateMillis = mStopwatch.elapsed(TimeUnit.MILLISECONDS);
        }

        mCurrentBitsPerSecond = event.getBitrate();
    }

    /**
     * Whenever a status event is received,
     * we check if current bit rate achieved happen for a certain period of time.
     * if it does, then we report it as peak bit rate reached after the time that this bit rate has been achieved
     * for the amount of time specified by QoSConfig.
     *
     * @param event The status event.
     */
    @Subscribe
    public void statusEvent(StatusEvent event) {
        // Nothing can be reported before metadata has set the peak.
        if (mPeakBitrate == UNAVAILABLE_BITRATE) {
            return;
        }

        if (mPlaying) {
            // Exact match required; any other bitrate does not count as peak.
            if (mCurrentBitsPerSecond == mPeakBitrate) {
                // Time held at the current bitrate, e.g. 12000 elapsed minus 4000 at switch gives
                // 8000 ms.
                final long timeAtCurrBitrateMi = mStopwatch.elapsed(TimeUnit.MILLISECONDS) - mTimeToBitrateMillis;
                // Strictly greater than the configured interval; equal is not enough.
                if (timeAtCurrBitrateMi > mQoSConfig.getTimeIntervalToEnsureStableBitrate().getTotalMilliseconds()) {
                    DLog.logf("Reached highest bitrate %s bps in %s ms", mCurrentBitsPerSecond, mTimeToBitrateMillis);

                    // Report metric
                    final MetricsBuilder metricsBuilder = new MetricsBuilder()
                            .eventSubtype("TimeToPeakBitrate")
                            .eventDuration(mTimeToBitrateMillis)
                            .streamingBitRate(mCurrentBitsPerSecond / BITS_IN_KILOBIT) // normalize to Kbps
                            .streamingSessionId(mStreamingSessionId);

                    // The handler is unregistered right after, so this is sent at most once per
                    // instance.
                    mReporter.reportMetric(QOSEventName.Information.toString(), metricsBuilder);

                    // Unregister event listener
                    mPlaybackEventTransport.unregisterEventBusHandler(this);
                }
            }
        }
    }

    @Subscribe
    public void startPlaybackEvent(PlaybackStartEvent event) {
        // Does not start the stopwatch; that waits for the first quality change or a resume.
        mPlaying = true;
    }

    /**
     * Get the pause event. If the event is triggered,
     * duration for the bit rate achieved will be still the same.
     * @param event PauseEvent
     */
    @Subscribe
    public void pauseEvent(final PauseEvent event) {
        mPlaying = false;
        // Pause stopwatch for the duration of being paused
        if (mStopwatch.isRunning()) {
            // Stopping excludes paused time from both time-to-bitrate and time-at-bitrate.
            mStopwatch.stop();
        }
    }

    @Subscribe
    public void resumeEvent(final ResumeEvent event) {
        mPlaying = true;
        // Guarded because starting a running Stopwatch throws IllegalStateException.
        if (!mStopwatch.isRunning()) {
            mStopwatch.start();
        }
    }

    //
    //The following getters are used to unit tests against the private fields
    //
    long getPeakBitrate() {
        return mPeakBitrate;
    }

    long getCurrentBitsPerSecond() {
        return mCurrentBitsPerSecond;
    }

    long getTimeToBitrateMillis() {
        return mTimeToBitrateMillis;
    }
}
