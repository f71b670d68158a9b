package com.amazon.avod.dash.config.bola

import amazon.android.config.ConfigurationValue

import com.amazon.avod.content.dash.quality.heuristic.ReviewDownloadProgressStrategy
import com.amazon.avod.content.dash.quality.heuristic.TimeoutStrategy
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.config.MediaConfigBase
import com.amazon.avod.media.framework.config.TimeConfigurationValue
import com.amazon.avod.util.DLog

import java.util.concurrent.TimeUnit

/**
 * Provides the configuration values used by the BOLA adaptive bitrate heuristic.
 */
object BolaConfig : MediaConfigBase(), BolaConfigInterface {
    /**
     * Selects the BOLA algorithm variant.
     */
    val algorithm: ConfigurationValue<BolaAlgorithm> = newEnumConfigValue("playback_bolaAlgorithm",
            BolaAlgorithm.DYNAMIC_TRADE_OFF_FACTOR, BolaAlgorithm::class.java)
    /**
     * Read once when the object is first initialized, so a later change to the config value is not
     * picked up. The name and the index both come from this single read.
     */
    override val bolaAlgorithm = algorithm.value.name
    /**
     * The ordinal depends on the order of the BolaAlgorithm constants, so reordering or inserting
     * constants changes the index passed on.
     */
    override val bolaAlgorithmIndex = algorithm.value.ordinal

    /**
     * Like every value in this object, it is read once at initialization. A default of 0 means
     * nothing is applied unless configured.
     */
    override val bufferScaler = newFloatConfigValue("playback_bolaBufferScaler", 0f).value

    /**
     * Defaults to 10 when the key is absent.
     */
    override val tradeOffFactor = newFloatConfigValue("playback_bolaTradeOffFactor", 10f).value
    /**
     * Low watermark threshold of the buffer, in seconds.
     */
    override val bufferLowWatermarkSeconds =
        newFloatConfigValue("playback_bolaBufferLowWatermarkSeconds", 6f).value
    /**
     * High watermark threshold of the buffer, in seconds.
     */
    override val bufferHighWatermarkSeconds =
        newFloatConfigValue("playback_bolaBufferHighWatermarkSeconds", 20f).value

    /**
     * Provide BolaTransientStateBufferThresholdSeconds from configuration.
     */
    override val transientStateBufferThresholdSeconds =
        newFloatConfigValue("playback_bolaTransientStateBufferThresholdSeconds", 4.0f).value

    /**
     * Defaults to 0, so this threshold has no effect unless it is configured.
     */
    override val minAbandonBitratePercent = newFloatConfigValue("playback_minAbandonBitratePercent", 0f).value

    /**
     * Defaults to 0.5.
     */
    override val abandonGoodnessValueThreshold = newFloatConfigValue("playback_bolaAbandonGoodnessValueThreshold", 0.5f).value

    /**
     * Defaults to 0.5.
     */
    override val startupBitratePercent = newFloatConfigValue("playback_bolaStartupBitratePercent", 0.5f).value

    /**
     * Factor applied to the goodness value when ramping up.
     */
    override val rampUpGoodnessValueFactor = newFloatConfigValue("playback_bolaRampUpGoodnessValueFactor", 0.95f).value

    /**
     * Maximum quality level used when ramping up.
     */
    override val maxRampUpQualityLevel = newIntConfigValue("playback_bolaMaxRampUpQualityLevel", 2).value

    /**
     * [transientState] Provide TransientClipMaxDurationFactor from configuration.
     */
    override val transientClipMaxDurationFactor =
        newFloatConfigValue("playback_bolaTransientClipMaxDurationFactor", 0.99f).value

    /**
     * [transientState] Scale factor applied to the accumulated transient buffer duration.
     */
    override val transientBufferDurationIncrementScaleFactor =
        newFloatConfigValue("playback_bolaTransientBufferDurationIncrementScaleFactor", 0.8f).value

    /**
     * Low scale factor of the max available buffer duration.
     */
    override val maxAvailableBufferDurationScaleFactorLow =
        newFloatConfigValue("playback_bolaMaxAvailableBufferDurationScaleFactorLow", 1.0f).value

    /**
     * High scale factor of the max available buffer duration.
     */
    override val maxAvailableBufferDurationScaleFactorHigh =
        newFloatConfigValue("playback_bolaMaxAvailableBufferDurationScaleFactorHigh", 1.0f).value

    /**
     * Whether to compensate max buffer for player delay.
     */
    override val shouldCompensateMaxBufferForPlayerDelay =
        newBooleanConfigValue("playback_bolaShouldCompensateMaxBufferForPlayerDelay", false).value

    /**
     * Whether to compensate accumulated buffer duration when download is stalled.
     */
    override val shouldCompensateForDownloaderStall =
            newBooleanConfigValue("playback_bolaShouldCompensateForDownloaderStall", false).value

    /**
     * Max number of cancellations allowed per fragment.
     */
    override val maxNumCancellationsPerFragment =
            newIntConfigValue("playback_bolaMaxNumCancellationsPerFragment", 1).value

    /**
     * Whether to allow aggressive re-evaluation on decreasing quality level for low buffer.
     */
    override val shouldAllowAggressiveRDPForLowBuffer =
        newBooleanConfigValue("playback_bolaShouldAllowAggressiveRDPForLowBuffer", false).value

    /**
     * Number of concurrent download requests for audio and subtitles.
     */
    override val audioSubtitleConcurrentDownloadRequests =
        newIntConfigValue("playback_bolaAudioSubtitleConcurrentDownloadRequests", 1).value

    /**
     * Number of concurrent download requests for video.
     */
    override val videoConcurrentDownloadRequests =
        newIntConfigValue("playback_bolaVideoConcurrentDownloadRequests", 1).value

    /**
     * Number of future fragment requests to check.
     */
    override val numberOfFutureFragmentsToCheck =
            newIntConfigValue("playback_bolaNumberOfFutureFragmentsToCheck", 1).value

    /**
     * Provides the download timeout for Audio and Subtitle request.
     */
    override val audioSubtitleDownloadTimeoutMillis =
            newTimeConfigurationValue("playback_bolaAudioSubtitleDownloadTimeoutMillis",
                    TimeSpan.fromMilliseconds(3000), TimeUnit.MILLISECONDS).getValue().totalMilliseconds

    /**
     * Provides the minimum checkpoint time for video timeout calculation.
     */
    override val minVideoDownloadTimeoutMillis = newTimeConfigurationValue(
            "playback_bolaMinVideoDownloadTimeoutMillis", TimeSpan.fromMilliseconds(2500),
            TimeUnit.MILLISECONDS).getValue().totalMilliseconds

    /**
     * Provides the maximum checkpoint time for video timeout calculation.
     */
    override val maxVideoDownloadTimeoutMillis = newTimeConfigurationValue(
            "playback_bolaMaxVideoDownloadTimeoutMillis", TimeSpan.fromMilliseconds(7000),
            TimeUnit.MILLISECONDS).getValue().totalMilliseconds

    /**
     * Provides the reserved checkpoint time for video timeout calculation.
     */
    override val videoDownloadReservedTimeMillis = newTimeConfigurationValue(
        "playback_bolaVideoDownloadReservedTimeMillis", TimeSpan.fromMilliseconds(2000),
        TimeUnit.MILLISECONDS).getValue().totalMilliseconds

    /**
     * Provides the video download timeout checkpoint when player is not playing.
     */
    override val videoDownloadTimeoutWhenNotPlayingMillis = newTimeConfigurationValue(
        "playback_bolaVideoDownloadTimeoutWhenNotPlayingMillis", TimeSpan.fromMilliseconds(6000),
        TimeUnit.MILLISECONDS).getValue().totalMilliseconds

    /**
     * Scale factor applied to the fragment size as error margin.
     */
    override val fragmentSizeOverhead = newFloatConfigValue("playback_bolaFragmentSizeOverhead", 1.3f).value

    /**
     * Determine what algorithm is used to calculate the dynamic timeout for media fragment fetch.
     */
    override val timeoutCalculationStrategy = newEnumConfigValue("playback_bolaTimeoutCalculationStrategy",
            TimeoutStrategy.BUFFERED_DURATION, TimeoutStrategy::class.java).value.name

    /**
     * Must stay below timeoutCalculationStrategy, because object properties are initialized top to
     * bottom and that name is read here. The result is an ordinal, so it shifts if the
     * TimeoutStrategy constants are reordered.
     */
    override val validatedTimeoutCalculationStrategy: Int = try {
            // The name came from the same enum, so valueOf maps it back to its constant.
            val strategy: TimeoutStrategy = TimeoutStrategy.valueOf(timeoutCalculationStrategy)
            strategy.ordinal
        } catch (e : IllegalArgumentException) {
            // An unknown name is logged rather than thrown, so a bad mapping never stops this
            // object from initializing.
            DLog.exceptionf(e, "Not valid TimeoutStrategy mapping; fallback to default")
            // Falls back to the same constant as the configured default.
            TimeoutStrategy.BUFFERED_DURATION.ordinal
        }

    /**
     * The key is looked up exactly as written, including its capital B.
     */
    override val reviewDownloadProgressStrategy = newEnumConfigValue("playback_BolaReviewDownloadProgressStrategy",
            ReviewDownloadProgressStrategy.EARLY_REVIEW_DOWNLOAD_PROGRESS,
            ReviewDownloadProgressStrategy::class.java)
            .value.name

    /**
     * Must stay below reviewDownloadProgressStrategy, because initializers run in declaration
     * order. The ordinal follows the constant order of ReviewDownloadProgressStrategy.
     */
    override val validatedReviewDownloadProgressStrategy: Int = try {
            val strategy: ReviewDownloadProgressStrategy =
                    ReviewDownloadProgressStrategy.valueOf(reviewDownloadProgressStrategy)
            strategy.ordinal
        } catch (e : IllegalArgumentException) {
            // An unknown name is logged and replaced instead of failing object initialization.
            DLog.exceptionf(e, "Not valid ReviewDownloadProgressStrategy mapping; fallback to default")
            // Matches the default given to the config value above.
            ReviewDownloadProgressStrategy.EARLY_REVIEW_DOWNLOAD_PROGRESS.ordinal
        }
}
