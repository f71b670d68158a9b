package com.amazon.avod.content.urlvending

import com.amazon.avod.content.ContentSessionType
import com.amazon.avod.content.dash.quality.heuristic.Heuristics
import com.amazon.avod.content.event.ContentEventBufferFullnessChanged
import com.amazon.avod.content.event.ContentEventFragmentDownloaded
import com.amazon.avod.content.event.ContentManagementEventBus
import com.amazon.avod.content.smoothstream.manifest.acquisition.events.NewContentDownloadedEvent
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.network.NetworkHistoryManager
import com.amazon.avod.media.playback.VideoSpecification
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker
import com.amazon.avod.util.DLog
import com.google.common.eventbus.Subscribe
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit

/**
 * Scores the quality of experience of a content session from what its downloads and buffer
 * report, and asks the URL selector to fail over to another CDN when the score drops.
 *
 * Between [begin] and [end] the evaluator listens on the session's event bus. Each fragment or
 * manifest download adds a sample to the aggregator of the current network, the model
 * ([reCalculateQoe]) recomputes [qoeValue] from the weighted inputs below, and a [QoeUpdateEvent]
 * is posted. The QoE change is the score less the average of the last numOfSamplesForAvgQoe
 * scores, smoothed over numOfSamplesForQoeChangeSmoothing changes. With switching enabled, once
 * the aggregator holds numOfSamplesBeforeSwitching samples and the change falls below
 * thresholdForCdnSwitching, the selector is told of the QoE decrease (at most
 * maxNumOfCdnSwitchesCausedByQoeWithinWindow times per window) and the samples start over.
 *
 * The inputs are the weighted features, each scaled to about one: the bitrate within the
 * playable range, the front buffer against its maximum, changes against their averages, the
 * current bandwidth and latencies against their averages, the time spent buffering against the
 * tracking window, and the count of buffering events.
 */
abstract class QoeEvaluator(
    private val contentEventDispatcher: ContentManagementEventBus,
    protected val qoeConfig: QoeConfigInterface
) {
    var qoeValue: Float = 0f
        protected set

    var isStarted: Boolean = false
        private set

    var currentQoeAggregator: QoeAggregatorInterface? = null
        private set

    private var contentUrlSelector: ContentUrlSelector? = null
    private var videoSpecification: VideoSpecification? = null
    private var heuristics: Heuristics? = null
    private var clamper: QualityLevelClamper? = null
    private val recentQoeValues = ArrayDeque<Float>()
    private val recentQoeChanges = ArrayDeque<Float>()
    private val cdnSwitchTracker = SlidingWindowEventTracker(
        qoeConfig.windowLengthForTrackingCdnSwitchesCausedByQoe,
        qoeConfig.maxNumOfCdnSwitchesCausedByQoeWithinWindow)

    /** Computes [qoeValue] from the inputs. */
    abstract fun reCalculateQoe()

    @Synchronized
    fun begin(
        contentUrlSelector: ContentUrlSelector,
        videoSpecification: VideoSpecification,
        heuristics: Heuristics?,
        networkHistoryManager: NetworkHistoryManager,
        sessionType: ContentSessionType
    ) {
        if (isStarted) {
            end()
        }
        val enabled = if (videoSpecification.isLiveStream) qoeConfig.isQoeEvaluatorEnabledForLive
                      else qoeConfig.isQoeEvaluatorEnabledForVOD
        if (!enabled) {
            DLog.logf("QoeEvaluator is disabled for %s (session type %s)", videoSpecification, sessionType)
            return
        }
        this.contentUrlSelector = contentUrlSelector
        this.videoSpecification = videoSpecification
        this.heuristics = heuristics
        val networkName = networkHistoryManager.currentNetworkHistory?.networkName ?: UNKNOWN_NETWORK
        startNewAggregator(networkName)
        isStarted = true
        contentEventDispatcher.registerEventBusHandler(this)
    }

    @Synchronized
    fun end() {
        if (!isStarted) {
            return
        }
        contentEventDispatcher.unregisterEventBusHandler(this)
        isStarted = false
        contentUrlSelector = null
    }

    @Synchronized
    fun setClamper(clamper: QualityLevelClamper) {
        this.clamper = clamper
        currentQoeAggregator?.setClamper(clamper)
    }

    @Synchronized
    fun onBufferingStart() {
        currentQoeAggregator?.onBufferingStart()
    }

    @Synchronized
    fun onBufferingStop() {
        currentQoeAggregator?.onBufferingStop()
    }

    @Subscribe
    @Synchronized
    fun handleFragmentDownloadedEvent(event: ContentEventFragmentDownloaded) {
        val aggregator = currentQoeAggregator ?: return
        aggregator.handleFragmentDownloadedEvent(event)
        onNewSample(TimeUnit.NANOSECONDS.toMillis(event.fragmentInformationHolder.presentationTimeInNanos))
    }

    @Subscribe
    @Synchronized
    fun handleManifestDownloadedEvent(event: NewContentDownloadedEvent) {
        val aggregator = currentQoeAggregator ?: return
        if (event.downloadStatistics == null) {
            return
        }
        aggregator.handleManifestDownloadedEvent(event)
        onNewSample(0)
    }

    @Subscribe
    @Synchronized
    fun handleBufferFullnessChangedEvent(event: ContentEventBufferFullnessChanged) {
        currentQoeAggregator?.handleBufferFullnessChangedEvent(event)
    }

    protected val bitrateInput: Float
        get() = aggregatorValue { qoeConfig.bitrateWeight * ratio(it.bitrateBps - it.minBitrateBps, it.maxBitrateBps - it.minBitrateBps) }

    protected val frontBufferSizeInput: Float
        get() = aggregatorValue { qoeConfig.frontBufferSizeWeight * ratio(it.frontBufferSizeMillis.toFloat(), it.maxFrontBufferSizeMillis.toFloat()) }

    protected val bandwidthChangeInput: Float
        get() = aggregatorValue { qoeConfig.bandwidthChangeWeight * ratio(it.bandwidthChangeBps, it.avgBandwidthBps) }

    protected val latencyChangeInput: Float
        get() = aggregatorValue { qoeConfig.latencyChangeWeight * ratio(it.latencyChangeMillis, it.avgLatencyMillis) }

    protected val manifestLatencyChangeInput: Float
        get() = aggregatorValue { qoeConfig.manifestLatencyChangeWeight * ratio(it.manifestLatencyChangeMillis, it.avgManifestLatencyMillis) }

    protected val timeSpentBufferingInput: Float
        get() = aggregatorValue {
            qoeConfig.timeSpentBufferingWeight * ratio(it.timeSpentBufferingMillis.toFloat(),
                    qoeConfig.windowLengthForTrackingBufferingEvent.totalMilliseconds.toFloat())
        }

    protected val numOfBufferingEventInput: Float
        get() = aggregatorValue { qoeConfig.numOfBufferingEventWeight * it.numOfBufferingEvent }

    protected val bandwidthInput: Float
        get() = aggregatorValue { qoeConfig.bandwidthWeight * ratio(it.bandwidthBps, it.avgBandwidthBps) }

    protected val latencyInput: Float
        get() = aggregatorValue { qoeConfig.latencyWeight * ratio(it.latencyMillis, it.avgLatencyMillis) }

    protected val manifestLatencyInput: Float
        get() = aggregatorValue { qoeConfig.manifestLatencyWeight * ratio(it.manifestLatencyMillis, it.avgManifestLatencyMillis) }

    private fun onNewSample(offsetMillis: Long) {
        val aggregator = currentQoeAggregator ?: return
        reCalculateQoe()
        contentEventDispatcher.postEvent(QoeUpdateEvent(TimeSpan.now(), qoeValue, aggregator))

        addBounded(recentQoeValues, qoeValue, qoeConfig.numOfSamplesForAvgQoe)
        addBounded(recentQoeChanges, qoeValue - recentQoeValues.average().toFloat(), qoeConfig.numOfSamplesForQoeChangeSmoothing)
        val qoeChange = recentQoeChanges.average().toFloat()

        val selector = contentUrlSelector ?: return
        if (qoeConfig.isQoeCdnSwitchingEnabled
                && aggregator.sampleCount >= qoeConfig.numOfSamplesBeforeSwitching
                && qoeChange < qoeConfig.thresholdForCdnSwitching
                && cdnSwitchTracker.eventCount < qoeConfig.maxNumOfCdnSwitchesCausedByQoeWithinWindow) {
            DLog.logf("QoE change %s is below %s; asking for a CDN switch", qoeChange, qoeConfig.thresholdForCdnSwitching)
            cdnSwitchTracker.recordEvent(TimeSpan.now())
            selector.notifyQoeDecrease(selector.currentContentUrl, offsetMillis)
            startNewAggregator(aggregator.networkName)
        }
    }

    private fun startNewAggregator(networkName: String) {
        val videoSpec = videoSpecification ?: return
        currentQoeAggregator = QoeAggregator(networkName, clamper, videoSpec, heuristics, qoeConfig)
        recentQoeValues.clear()
        recentQoeChanges.clear()
        qoeValue = 0f
    }

    private inline fun aggregatorValue(value: (QoeAggregatorInterface) -> Float): Float {
        val aggregator = currentQoeAggregator ?: return 0f
        return value(aggregator)
    }

    companion object {
        private const val UNKNOWN_NETWORK = "unknown"

        private fun ratio(value: Int, base: Int): Float = ratio(value.toFloat(), base.toFloat())

        private fun ratio(value: Float, base: Float): Float = if (base == 0f) 0f else value / base

        private fun addBounded(values: ArrayDeque<Float>, value: Float, maxSize: Int) {
            values.addLast(value)
            while (values.size > Math.max(1, maxSize)) {
                values.removeFirst()
            }
        }
    }
}
