/*
 * Turns renderer low-performance callbacks into weighted scores and decides whether to post a
 * PlaybackPerformanceEvent. A single large score is reported as critical at once. Smaller scores
 * are kept in a time-ordered sample list whose running sum, taken over a sliding analysis window,
 * picks a minor, major or critical severity. All state is guarded by mSync, and posting a report
 * calls reset so the next report starts from an empty window.
 */
package com.amazon.avod.playback.player;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.support.RendererPerformanceData;
import com.amazon.avod.media.playback.support.RendererPerformanceEventListener;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.PlaybackPerformanceReport.PlaybackPerformanceSeverity;
import com.amazon.avod.playback.event.playback.PlaybackPerformanceEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.LinkedList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PlaybackPerformanceReporter implements RendererPerformanceEventListener {
    private final PlaybackPerformanceConfig mPlaybackPerformanceConfig;
    private final PlaybackEventTransport mEventTransport;
    /**
     * Samples inside the analysis window, kept in arrival order.
     */
    private final LinkedList<PerformanceSample> mSamples;
    /**
     * Always equals the sum of the values in mSamples; every add, remove and clear updates both
     * together.
     */
    private double mSamplesValue;
    private final Object mSync = new Object();

    /**
     * Takes the config explicitly; the public constructor passes
     * PlaybackPerformanceConfig.INSTANCE.
     */
    PlaybackPerformanceReporter(@Nonnull final PlaybackPerformanceConfig playbackPerformanceConfig,
                                @Nonnull final PlaybackEventTransport eventTransport) {
        this.mPlaybackPerformanceConfig = playbackPerformanceConfig;
        this.mEventTransport = eventTransport;
        this.mSamples = new LinkedList<>();
        this.mSamplesValue = 0.0;
    }

    public PlaybackPerformanceReporter(@Nonnull final PlaybackEventTransport eventTransport) {
        this(PlaybackPerformanceConfig.INSTANCE, eventTransport);
    }

    public void reset() {
        synchronized (mSync) {
            this.mSamples.clear();
            this.mSamplesValue = 0.0;
        }
    }

    @Override
    public void onLowPerformanceReported(@Nonnull final RendererPerformanceData data) {
        onLowPerformanceReported(data, TimeSpan.now());
    }

    /**
     * Takes the current time as a parameter; the listener overload passes TimeSpan.now().
     */
    void onLowPerformanceReported(@Nonnull final RendererPerformanceData data,
                                  @Nonnull final TimeSpan now) {
        Preconditions.checkNotNull(data);

        synchronized (mSync) {
            PlaybackPerformanceSeverity severity = PlaybackPerformanceSeverity.NONE;
            String msgShort = "";
            String msgLong = "";

            final TimeSpan sampleWindow = this.mPlaybackPerformanceConfig
                    .getPerformanceAnalysisWindow();
            TimeSpan earliestSample = null;
            final float sampleValue = getSampleValue(data);

            // if the returned sample value is zero, then skip processing
            if (sampleValue == 0.0f) {
                return;
            }

            // if we report a big performance degradation issue, record it as a critical performance
            // event
            if (sampleValue >= this.mPlaybackPerformanceConfig.getSinglePerfSampleThreshold()) {
                severity = PlaybackPerformanceSeverity.CRITICAL;
                msgShort = "Critical performance issue detected.";
                msgLong = String.format(
                        "%s Performance analysis window in milliseconds: %d",
                        severity.getDescription(),
                        this.mPlaybackPerformanceConfig.getPerformanceSamplingFrequency()
                                .getTotalMilliseconds());
            } else {
                final PerformanceSample sample = new PerformanceSample(sampleValue, now);
                // Purges expired samples before adding the new one, so the sum covers only the
                // current window.
                earliestSample = purgeSamplesGetEarliest(sampleWindow, now);
                this.mSamples.add(sample);
                this.mSamplesValue += sample.getSampleValue();

                // the accumulated sample value within {@code sampleWindow} decides the severity
                if (this.mSamplesValue >= this.mPlaybackPerformanceConfig.getMinorPerfThreshold()) {
                    if (this.mSamplesValue >= this.mPlaybackPerformanceConfig
                            .getCriticalPerfThreshold()) {
                        severity = PlaybackPerformanceSeverity.CRITICAL;
                        msgShort = "Critical performance issue "
                                + "detected during the performance analysis timespan.";
                    } else if (this.mSamplesValue >= this.mPlaybackPerformanceConfig
                            .getMajorPerfThreshold()) {
                        severity = PlaybackPerformanceSeverity.MAJOR;
                        msgShort = "Major performance issue "
                                + "detected during the performance analysis timespan.";
                    } else {
                        severity = PlaybackPerformanceSeverity.MINOR;
                        msgShort = "Minor performance issue "
                                + "detected during the performance analysis timespan.";
                    }

                    msgLong = String.format(
                            "%s Performance analysis window in milliseconds: %d",
                            severity.getDescription(),
                            sampleWindow.getTotalMilliseconds());
                }
            }

            // if we have a performance issue, report it on the transport
            if (severity != PlaybackPerformanceSeverity.NONE) {
                // Window minus sampling frequency; for example, a 10 s window and a 2 s frequency
                // give 8 s.
                final TimeSpan nextReport = TimeSpan.difference(sampleWindow,
                        this.mPlaybackPerformanceConfig.getPerformanceSamplingFrequency());

                // we want to send reports for critical issues or rate limited for minor issues
                if (severity == PlaybackPerformanceSeverity.CRITICAL
                        || TimeSpan.add((earliestSample == null) ? now : earliestSample, nextReport)
                        .lessThanEquals(now)) {
                    // Java monitors are reentrant, so reset can take mSync while it is held.
                    // Clearing the samples here means each report starts a new window.
                    reset();
                    DLog.logf("Reporting performance %s degradation", severity);
                    this.mEventTransport.postEvent(new PlaybackPerformanceEvent(now,
                            new PlaybackPerformanceReport(now, severity, msgShort, msgLong)));
                }
            }
        }
    }

    private float getSampleValue(@Nonnull final RendererPerformanceData performanceData) {
        // Weighted sum of seven renderer counters, each multiplied by its configured coefficient.
        // If every counter is zero, the result is zero and the sample is skipped.
        return performanceData.getSourceDropNum()
                * this.mPlaybackPerformanceConfig.getSourceDropCoefficient()
                + performanceData.getCodecDropNum()
                * this.mPlaybackPerformanceConfig.getCodecDropCoefficient()
                + performanceData.getRenderDropNum()
                * this.mPlaybackPerformanceConfig.getRenderDropCoefficient()
                + performanceData.getSourceTimeNum()
                * this.mPlaybackPerformanceConfig.getSourceTimeCoefficient()
                + performanceData.getCodecTimeNum()
                * this.mPlaybackPerformanceConfig.getCodecTimeCoefficient()
                + performanceData.getRenderTimeNum()
                * this.mPlaybackPerformanceConfig.getRenderTimeCoefficient()
                + performanceData.getJitterNum()
                * this.mPlaybackPerformanceConfig.getJitterNumCoefficient();
    }

    @Nullable
    private TimeSpan purgeSamplesGetEarliest(@Nonnull final TimeSpan sampleWindow,
                                             @Nonnull final TimeSpan now) {
        // Relies on samples having been appended in non-decreasing time order, because it stops at
        // the first sample still inside the window.
        final Iterator<PerformanceSample> it = this.mSamples.iterator();

        while (it.hasNext()) {
            final PerformanceSample sample = it.next();

            // don't consider this sample if it is not inside the current sample window
            if (!TimeSpan.add(sample.getSampleTime(), sampleWindow).greaterThanEquals(now)) {
                it.remove();
                this.mSamplesValue -= sample.getSampleValue();
            } else {
                return sample.getSampleTime();
            }
        }

        // no sample left inside the current sample window
        return null;
    }

    /**
     * Immutable pair of a score and the time it was recorded.
     */
    private static class PerformanceSample {
        private final float mSampleValue;
        private final TimeSpan mSampleTime;

        public PerformanceSample(final float sampleValue, @Nonnull final TimeSpan sampleTime) {
            this.mSampleValue = sampleValue;
            this.mSampleTime = sampleTime;
        }

        public float getSampleValue() {
            return mSampleValue;
        }

        public TimeSpan getSampleTime() {
            return mSampleTime;
        }
    }
}
