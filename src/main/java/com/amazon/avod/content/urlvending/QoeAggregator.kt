/*
 * Turns download and playback events into rolling averages and exposes them as QoE properties. A
 * fragment download adds bandwidth, time-to-first-byte latency and bitrate samples. A manifest
 * download adds manifest latency samples, buffer fullness events add front buffer size samples,
 * and buffering start and stop calls drive the sliding-window count and duration trackers. Each
 * "change" aggregator is fed the new sample minus an average that already includes that sample, so
 * the order of the addSample calls matters. Bitrate bounds come from the clamper, which may be
 * absent at construction and supplied later through setClamper.
 */
package com.amazon.avod.content.urlvending

import com.amazon.avod.content.config.LiveStreamingPlaybackConfig
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig
import com.amazon.avod.content.dash.quality.heuristic.Heuristics
import com.amazon.avod.content.event.ContentEventBufferFullnessChanged
import com.amazon.avod.content.event.ContentEventFragmentDownloaded
import com.amazon.avod.content.smoothstream.manifest.acquisition.events.NewContentDownloadedEvent
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.util.IntRollingStatisticsAggregator
import com.amazon.avod.media.playback.VideoSpecification
import com.amazon.avod.media.playback.util.SlidingWindowEventDurationTracker
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker

import java.util.concurrent.TimeUnit

/**
 * Encapsulate logic for tracking and calculating QOE related stats. Such as average bandwidth & change in bandwidth.
 */
open class QoeAggregator(
    override val networkName: String,
    private var clamper: QualityLevelClamper?,
    private val videoSpecification: VideoSpecification,
    private val heuristics: Heuristics?,
    qoeConfig: QoeConfigInterface
) : QoeAggregatorInterface {
    /**
     * Grows by one per fragment or manifest download event; buffer fullness and buffering calls
     * leave it unchanged.
     */
    override var sampleCount = 0

    /**
     * Each rolling aggregator's sample count comes from qoeConfig, so each statistic smooths over
     * its own number of samples.
     */
    private val avgBandwidthBpsAggregator: IntRollingStatisticsAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForAvgBandwidth)
    private val avgLatencyMillisAggregator: IntRollingStatisticsAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForAvgLatency)
    private val bandwidthChangeBpsAggregator: IntRollingStatisticsAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForBandwidthChangeSmoothing)
    private val latencyChangeMillisAggregator: IntRollingStatisticsAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForLatencyChangeSmoothing)
    private val bitrateBpsAggregator: IntRollingStatisticsAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForBitrateSmoothing)
    private val frontBufferSizeMillisAggregator: IntRollingStatisticsAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForFrontBufferSizeSmoothing)

    /**
     * Shares its window length with the duration tracker below, so the event count and the time
     * spent buffering cover the same span of time.
     */
    private val bufferingEventCountTracker = SlidingWindowEventTracker(
            qoeConfig.windowLengthForTrackingBufferingEvent,
            WINDOW_THRESHOLD_FOR_BUFFERING_EVENT)

    private val bufferingEventDurationTracker = SlidingWindowEventDurationTracker(qoeConfig.windowLengthForTrackingBufferingEvent)

    private val avgManifestLatencyMillisAggregator: IntRollingStatisticsAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForManifestAvgLatency)
    private val manifestLatencyChangeMillisAggregator: IntRollingStatisticsAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForManifestLatencyChangeSmoothing)

    /**
     * These aggregators get the same raw samples as the avg ones above but use separate sample
     * counts from qoeConfig, so their averages can differ.
     */
    private val latencyMillisAggregator: IntRollingStatisticsAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForLatencySmoothing)
    private val bandwidthBpsAggregator: IntRollingStatisticsAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForBandwidthSmoothing)
    private val manifestLatencyMillisAggregator: IntRollingStatisticsAggregator = IntRollingStatisticsAggregator(qoeConfig.numOfSamplesForManifestLatencySmoothing)

    /**
     * Reports 0 until a clamper is set, so callers see zero bounds before setClamper runs.
     */
    override val maxBitrateBps: Int
        get() = if (clamper == null) 0 else clamper!!.highestPlayableQuality.bitrate

    override val minBitrateBps: Int
        get() = if (clamper == null) 0 else clamper!!.lowestPlayableQuality.bitrate

    override val bitrateBps: Int
        get() = bitrateBpsAggregator.average

    /**
     * Reads the live or non-live future buffer size from the config singleton on every access and
     * converts seconds to milliseconds; for example, 30 seconds gives 30000.
     */
    override val maxFrontBufferSizeMillis: Long
        get() {
            return if (videoSpecification.isLiveStream) {
                TimeUnit.SECONDS.toMillis(LiveStreamingPlaybackConfig.getInstance().getLiveStreamingFutureBufferSizeSeconds(heuristics).toLong())
            } else {
                TimeUnit.SECONDS.toMillis(SmoothStreamingPlaybackConfig.INSTANCE.getStreamingFutureBufferSizeSeconds(heuristics).toLong())
            }
        }

    override val frontBufferSizeMillis: Int
        get() {
            return frontBufferSizeMillisAggregator.average
        }

    override val avgBandwidthBps: Int
        get() = avgBandwidthBpsAggregator.average

    override val bandwidthChangeBps: Int
        get() = bandwidthChangeBpsAggregator.average

    override val avgLatencyMillis: Int
        get() = avgLatencyMillisAggregator.average

    override val latencyChangeMillis: Int
        get() = latencyChangeMillisAggregator.average

    override val numOfBufferingEvent: Int
        get() = bufferingEventCountTracker.eventCount

    override val timeSpentBufferingMillis: Int
        get() = bufferingEventDurationTracker.totalDurationInMillis

    override fun setClamper(_clamper: QualityLevelClamper) {
        clamper = _clamper
    }

    override fun handleFragmentDownloadedEvent(downloadedFragment: ContentEventFragmentDownloaded) {
        updateBandwidthRelatedInfo(downloadedFragment)
        updateLatencyRelatedInfo(downloadedFragment)

        bitrateBpsAggregator.addSample(downloadedFragment.fragmentInformationHolder.bitrate)

        sampleCount++
    }

    override fun handleManifestDownloadedEvent(manifestDownloaded: NewContentDownloadedEvent) {
        // Nanoseconds are truncated to whole milliseconds; for example, 1,500,400,000 ns becomes
        // 1500.
        val downloadTimeMs = TimeUnit.NANOSECONDS.toMillis(manifestDownloaded.downloadStatistics.latencyInNanos).toInt()
        avgManifestLatencyMillisAggregator.addSample(downloadTimeMs)
        // The average read here already includes downloadTimeMs. If that average is a plain mean
        // over a window of at least two, a prior sample of 100 and a new one of 300 give an
        // average of 200 and a change sample of 100.
        manifestLatencyChangeMillisAggregator.addSample(downloadTimeMs - avgManifestLatencyMillis)
        manifestLatencyMillisAggregator.addSample(downloadTimeMs)
        sampleCount++
    }

    override val avgManifestLatencyMillis: Int
        get() = avgManifestLatencyMillisAggregator.average

    override val manifestLatencyChangeMillis: Int
        get() = manifestLatencyChangeMillisAggregator.average

    override val latencyMillis: Int
        get() = latencyMillisAggregator.average

    override val bandwidthBps: Int
        get() = bandwidthBpsAggregator.average

    override val manifestLatencyMillis: Int
        get() = manifestLatencyMillisAggregator.average

    /*
     * When we got notified by Media that their local buffered front size is updated
     * we add the updated value into the rolling aggregator
     */
    override fun handleBufferFullnessChangedEvent(bufferFullness: ContentEventBufferFullnessChanged) {
        // Buffered time arrives in nanoseconds and is truncated to milliseconds before it is
        // sampled.
        val frontBufferSizeMs = TimeUnit.NANOSECONDS.toMillis(bufferFullness.bufferFullnessInNanos).toInt()
        frontBufferSizeMillisAggregator.addSample(frontBufferSizeMs)
    }

    /*
     * When we got a call from media saying that they are buffering, we start to track it in our buffering tracker
     */
    override fun onBufferingStart() {
        // Only the start of buffering is counted, and each tracker takes its own TimeSpan.now()
        // reading.
        bufferingEventCountTracker.recordEvent(TimeSpan.now())
        bufferingEventDurationTracker.eventStart(TimeSpan.now())
    }

    override fun onBufferingStop() {
        // Closes the duration measurement only; the event count was already recorded at start.
        bufferingEventDurationTracker.eventEnd(TimeSpan.now())
    }

    private fun updateBandwidthRelatedInfo(downloadedFragment: ContentEventFragmentDownloaded) {
        // The Long bandwidth is narrowed to Int because the aggregators take Int samples.
        val bandwidth = downloadedFragment.bandwidthBitsPerSecond.toInt()
        avgBandwidthBpsAggregator.addSample(bandwidth)
        // Same order as for manifest latency: the average read here already includes this
        // bandwidth sample.
        bandwidthChangeBpsAggregator.addSample(bandwidth - avgBandwidthBps)
        bandwidthBpsAggregator.addSample(bandwidth)
    }

    private fun updateLatencyRelatedInfo(downloadedFragment: ContentEventFragmentDownloaded) {
        // Latency here is time to the first byte of the fragment, not its full download time.
        val latency = TimeUnit.NANOSECONDS.toMillis(downloadedFragment.timeToTheFirstByteInNanos).toInt()
        avgLatencyMillisAggregator.addSample(latency)
        // The difference is taken after the sample joins the average aggregator, so it measures
        // distance from an average that includes the sample.
        latencyChangeMillisAggregator.addSample(latency - avgLatencyMillis)
        latencyMillisAggregator.addSample(latency)
    }

    companion object {
        /**
         * Passed as the second constructor argument of the buffering event count tracker.
         */
        private const val WINDOW_THRESHOLD_FOR_BUFFERING_EVENT = 1000
    }
}
