/*
 * Watches renderer frame drops during high frame rate playback and lowers the bitrate cap when
 * drops keep recurring. Each processPerformanceData call compares the drops since the previous
 * sample with the frames the stream's max frame rate should produce in that interval, and records
 * burst and continual anomalies in two sliding-window trackers. It then checks whether either
 * tracker has reached its threshold. On a breach it steps the cap down through the codec's
 * bitrate-to-resolution table, updates the quality holder and may post a restart event. initialize
 * must supply a session context with a manifest video stream, or no evaluation happens.
 */
package com.amazon.avod.playback

import com.amazon.avod.content.smoothstream.quality.HighFrameRateQualityHolder
import com.amazon.avod.content.smoothstream.quality.HighFrameRateQualityHolderInterface
import com.amazon.avod.event.PlaybackEventTransport
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.VideoResolution
import com.amazon.avod.media.VideoStreamType
import com.amazon.avod.media.playback.support.RendererPerformanceData
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker
import com.amazon.avod.playback.event.playback.HighFrameRateQualityEvent
import com.amazon.avod.playback.session.PlaybackSessionContext
import com.amazon.avod.util.DLog

import java.util.SortedMap
import kotlin.math.min

/**
 * Evaluates high frame rate player performance during playback.
 */
open class HighFrameRatePlayerPerformanceEvaluator(
        private val qualityHolder: HighFrameRateQualityHolderInterface,
        private val burstFrameDropEventTracker: SlidingWindowEventTracker,
        private val continualFrameDropEventTracker: SlidingWindowEventTracker,
        private val playbackEventBus: PlaybackEventTransport
) {
    /**
     * Read once in init, so a later change to the holder's flag does not affect an existing
     * evaluator.
     */
    private val isHFRPerformanceEvaluatorEnabled: Boolean
    /**
     * Stays null until initialize is called; while it is null, samples only advance the baseline
     * below.
     */
    private var playbackSessionContext: PlaybackSessionContext? = null
    /**
     * Cumulative drop count from the previous accepted sample; the difference from it gives the
     * drops in the latest interval.
     */
    private var lastFrameDropCount: Int = 0
    /**
     * Null until the first accepted sample, so that first sample only sets the baseline.
     */
    private var lastTimeStamp: TimeSpan? = null

    /**
     * Uses the shared HighFrameRateQualityHolder for both settings and caps, and builds each
     * tracker from its configured window length and threshold.
     */
    constructor(playbackEventBus: PlaybackEventTransport) : this(
            HighFrameRateQualityHolder,
            SlidingWindowEventTracker(HighFrameRateQualityHolder.burstFrameDropWindowLength, HighFrameRateQualityHolder.burstFrameDropWindowThreshold),
            SlidingWindowEventTracker(HighFrameRateQualityHolder.continualFrameDropWindowLength, HighFrameRateQualityHolder.continualFrameDropWindowThreshold),
            playbackEventBus
    )

    init {
        isHFRPerformanceEvaluatorEnabled = qualityHolder.isHFRPerformanceEvaluatorEnabled
    }

    /**
     * Initializes or re-initializes the evaluator with the playback session context.
     *
     */
    fun initialize(playbackContext: PlaybackSessionContext?) {
        playbackSessionContext = playbackContext
    }

    /**
     * Processes the latest performance data published to the player
     *
     * @param eventTimeStamp time the event was generated
     * @param performanceData the latest set of data published to the player
     */
    fun processPerformanceData(eventTimeStamp: TimeSpan, performanceData: RendererPerformanceData?) {
        // Samples with a non-positive decoded bitrate are ignored completely and do not move the
        // baseline either.
        if (isHFRPerformanceEvaluatorEnabled
                && performanceData != null
                && performanceData.lastDecodedSampleBitrate > 0) {

            val timeDeltaSinceLastEvent = if (lastTimeStamp != null) {
                eventTimeStamp.totalMilliseconds - lastTimeStamp!!.totalMilliseconds
            } else {
                null
            }

            // If any link from the session down to the video stream is null, evaluation and
            // capping are skipped, but the baseline is still updated at the end.
            playbackSessionContext?.contentSession?.context?.manifest?.videoStream?.let { videoStream ->
                val videoStreamType = videoStream.fourCC

                // A codec with no cap is treated as uncapped, so the min below picks the decoded
                // bitrate.
                val currentBitrateCap = qualityHolder.getBitrateCap(videoStreamType) ?: Int.MAX_VALUE

                // Example: decoded 8,000,000 with a cap of 6,000,000 gives 6,000,000, and that
                // value is the reference point for any step down.
                val actualMaxBitrate = min(performanceData.lastDecodedSampleBitrate, currentBitrateCap)

                evaluateFrameDropAnomaly(
                        timeDeltaSinceLastEvent,
                        performanceData,
                        actualMaxBitrate,
                        videoStream.maxFrameRate
                )

                // Runs on every qualifying sample, even when anomaly evaluation returned early,
                // because the trackers still hold events from earlier samples.
                applyDynamicQualityCap(
                        performanceData,
                        videoStreamType,
                        actualMaxBitrate
                )
            }

            // The baseline is saved only after evaluation, so the next delta is measured from this
            // sample.
            lastTimeStamp = eventTimeStamp
            lastFrameDropCount = performanceData.totalRenderDropNum
        }
    }

    /**
     * Analyzes performance metrics to proactively evaluate a dynamic bitrate capping is required
     */
    private fun evaluateFrameDropAnomaly(
            timeDeltaMillis: Long?,
            performanceData: RendererPerformanceData,
            currentBitrateCap: Int,
            maxFramesPerSecond: Float
    ) {
        // A non-positive delta would make the expected-frame count zero or negative, so the drop
        // percentage would be meaningless.
        if (timeDeltaMillis == null || timeDeltaMillis <= 0) {
            return
        }

        val timeDelta = TimeSpan.fromMilliseconds(timeDeltaMillis)

        // Expected frames in the interval, e.g. 60 fps over 500 ms gives 30 frames.
        val maxAllowedFramesRendererPerformanceCheckTimeDelta = maxFramesPerSecond * timeDelta.totalSeconds
        val minimumFramesRequiredForHFRForFrameDropAnalysis = qualityHolder.minimumFrameRateRendererPerformanceEvaluation

        // check playback should be HFR to continue with frame drop anomalies detection.
        if (maxFramesPerSecond >= minimumFramesRequiredForHFRForFrameDropAnalysis) {
            if (qualityHolder.isHighFrameRate(maxFramesPerSecond)) {
                val framesDroppedSinceLastEvent = performanceData.totalRenderDropNum - lastFrameDropCount
                // Example: 6 frames dropped out of an expected 30 gives 20.0 percent. One sample
                // can count as both a burst and a continual anomaly.
                val frameDropPercentage = (100.0 * framesDroppedSinceLastEvent.toDouble()) / maxAllowedFramesRendererPerformanceCheckTimeDelta.toDouble()

                // evaluate burst Frame Drop anomalies
                recordBurstFrameDropAnomaly(frameDropPercentage, performanceData, maxFramesPerSecond)

                // evaluate continual Frame Drop anomalies
                recordContinualFrameDropAnomaly(frameDropPercentage, performanceData, maxFramesPerSecond)
            }
        }
    }

    /**
     * Records the anomaly with the current wall-clock time, not the sample's timestamp, so the
     * tracker window is measured in real time. A per-anomaly event is posted only when reporting
     * of all anomalies is enabled.
     */
    private fun recordBurstFrameDropAnomaly(frameDropPercentage: Double, performanceData: RendererPerformanceData, maxFramesPerSecond: Float) {
        // evaluate burst Frame Drop anomalies
        if (qualityHolder.shouldTrackFrameDropBurst &&
                frameDropPercentage >= qualityHolder.burstFrameDropDetectionPercentage) {
            val eventMessage = (
                    "a burst of FrameDrop detected, "
                            + "fps: " + maxFramesPerSecond + " "
                            + "%frameDrop: " + frameDropPercentage + " "
                            + "lastDecodedBitrate " + performanceData.lastDecodedSampleBitrate)
            DLog.logf("HFRPerf $eventMessage")
            burstFrameDropEventTracker.recordEvent(TimeSpan.now())
            if (qualityHolder.shouldReportAllFrameDropAnomalies) {
                playbackEventBus.postEvent(HighFrameRateQualityEvent(TimeSpan.now(), eventMessage))
            }
        }
    }

    /**
     * Works the same way as the burst check, but uses its own enable flag, percentage threshold
     * and tracker.
     */
    private fun recordContinualFrameDropAnomaly(frameDropPercentage: Double, performanceData: RendererPerformanceData, maxFramesPerSecond: Float) {
        // evaluate continual Frame Drop anomalies
        if (qualityHolder.shouldTrackFrameDropContinual &&
                frameDropPercentage >= qualityHolder.continualFrameDropDetectionPercentage) {
            val eventMessage = (
                    "a continual FrameDrop event detected, "
                            + "fps: " + maxFramesPerSecond + " "
                            + "%frameDrop: " + frameDropPercentage + " "
                            + "lastDecodedBitrate: " + performanceData.lastDecodedSampleBitrate)
            DLog.logf("HFRPerf  $eventMessage")
            continualFrameDropEventTracker.recordEvent(TimeSpan.now())
            if (qualityHolder.shouldReportAllFrameDropAnomalies) {
                playbackEventBus.postEvent(HighFrameRateQualityEvent(TimeSpan.now(), eventMessage))
            }
        }
    }

    /**
     * Applies a dynamic bitrate capping if the burst or continual frame drop anomaly threshold is breached.
     */
    private fun applyDynamicQualityCap(performanceData: RendererPerformanceData, videoStreamType: String, currentBitrateCap: Int) {
        // A breach in either tracker is enough to trigger capping.
        if (burstFrameDropEventTracker.isEventCountGreaterThanOrEqualToThreshold
                || continualFrameDropEventTracker.isEventCountGreaterThanOrEqualToThreshold) {

            val eventMessage =
                    "BurstFrameDropThresholdBreach: " + burstFrameDropEventTracker.isEventCountGreaterThanOrEqualToThreshold + " " +
                            "continualFrameDropThresholdBreach: " + continualFrameDropEventTracker.isEventCountGreaterThanOrEqualToThreshold + " " +
                            "lastDecodedBitrate " + performanceData.lastDecodedSampleBitrate

            DLog.logf("HFRPerf $eventMessage")

            playbackEventBus.postEvent(HighFrameRateQualityEvent(TimeSpan.now(), eventMessage))

            // Only H264 and H265 have bitrate tables. Any other codec gets no cap change, but the
            // trackers are still purged below.
            val sortedBitrateAndResolutionsMap: SortedMap<Int, VideoResolution>? = when (videoStreamType) {
                VideoStreamType.H264.fourCC -> qualityHolder.avcBitrateResolutionMap.toSortedMap()
                VideoStreamType.H265.fourCC -> qualityHolder.hevcBitrateResolutionMap.toSortedMap()
                else -> null
            }
            sortedBitrateAndResolutionsMap?.let { bitrateAndResolutions ->
                DLog.logf("HFRPerf currentBitrateCap $currentBitrateCap for $videoStreamType")

                var newBitrateCap = currentBitrateCap

                // Keys are visited in ascending order and the last match wins, so the result is
                // the highest allowed bitrate strictly below the cap. Example: with entries 1.5M
                // SD, 3M HD and 6M HD, a cap of 6M and no SD fallback, the result is 3M.
                for (bitrate in bitrateAndResolutions.keys) {
                    if (bitrate < currentBitrateCap) {
                        val newResolution = bitrateAndResolutions[bitrate]!!
                        // SD entries qualify only when SD fallback is allowed; otherwise an entry
                        // must be HD or higher.
                        if ((qualityHolder.isSDHighFrameRateFallbackAllowed && newResolution.isSDOrHigher) ||
                                newResolution.isHDOrHigher) {
                            newBitrateCap = bitrate
                        }

                    }
                }

                // If the cap is unchanged, the table has no allowed entry below the current cap.
                if (newBitrateCap < currentBitrateCap) {
                    val dynamicQualityCappingEvent = "apply dynamic quality capping " +
                            "$videoStreamType " +
                            "currentBitrateCap $currentBitrateCap " +
                            "newBitrateCap $newBitrateCap " +
                            "newResolutionCap ${bitrateAndResolutions[newBitrateCap]!!.resolutionBand.name}"

                    DLog.logf("HFRPerf $dynamicQualityCappingEvent")

                    playbackEventBus.postEvent(HighFrameRateQualityEvent(TimeSpan.now(), dynamicQualityCappingEvent))

                    // The bitrate and resolution caps are both set before the broadcast, so the
                    // update announces the two new values together.
                    qualityHolder.updateBitrateCap(newBitrateCap, videoStreamType)
                    qualityHolder.updateResolutionCap(bitrateAndResolutions[newBitrateCap]!!.resolutionBand.name, videoStreamType)
                    qualityHolder.broadcastBitrateCappingUpdate()

                    if (qualityHolder.shouldRestartPlayerOnHFRDynamicCapping) {
                        val restartMessage = "HFRPerf evaluator applying dynamic bitrate capping to $newBitrateCap, restarting..."
                        DLog.logf(restartMessage)
                        playbackEventBus.postEvent(PlaybackRestartEvent.newHighFrameRateDynamicCappingRestartEvent(restartMessage))
                    }
                } else if (qualityHolder.isPlayerRestartOnHFRPerformanceAnomalyEnabled) {
                    val dynamicQualityCappingFallbackMessage = ("HFRPerf evaluator identified frame drop anomalies at minimum allowed "
                            + "HFR bitrate $currentBitrateCap, restarting...")

                    DLog.logf(dynamicQualityCappingFallbackMessage)
                    qualityHolder.disableHFRPlaybackForPerfIssues()
                    playbackEventBus.postEvent(PlaybackRestartEvent.newStandardFrameRateFallbackRestartEvent(dynamicQualityCappingFallbackMessage))
                } else {
                    val fallbackMessage = "Ignoring frame drop anomaly as player capped to minimum allowed bitrate $currentBitrateCap"
                    DLog.devf("HFRPerf $fallbackMessage")
                    playbackEventBus.postEvent(HighFrameRateQualityEvent(TimeSpan.now(), fallbackMessage))
                }
            }

            // Clearing both trackers after every breach means the next step down needs a fresh run
            // of anomalies that reaches the threshold again. Without it, each following sample
            // would trigger another cap immediately.
            burstFrameDropEventTracker.purgeAllRecords()
            continualFrameDropEventTracker.purgeAllRecords()
        }
    }
}
