/*
 * Builds a fixed snapshot of BOLA settings when the object is constructed. The init block resolves
 * every property once through the typed getters inherited from HeuristicsConfigBase. Each lookup
 * uses a "bola_"-prefixed key from the companion object and passes the matching property of the
 * supplied bolaConfig as the fallback. Three string settings are also turned into enum ordinals.
 * An unknown strategy name maps to a default constant instead of failing construction.
 */
package com.amazon.avod.dash.config.miyagi

import com.amazon.avod.content.dash.quality.heuristic.ReviewDownloadProgressStrategy
import com.amazon.avod.content.dash.quality.heuristic.TimeoutStrategy
import com.amazon.avod.dash.config.bola.BolaAlgorithm
import com.amazon.avod.dash.config.bola.BolaConfigInterface
import com.amazon.avod.util.DLog

/**
 * BOLA configuration whose values are read once from the overridden and app load values,
 * falling back to the values of the given [BolaConfigInterface].
 */
internal class FixedBolaConfig(overriddenValues: Map<String, String>,
        appLoadValues: Map<String, String>, bolaConfig: BolaConfigInterface) : HeuristicsConfigBase(overriddenValues, appLoadValues), BolaConfigInterface {

    /**
     * Every property is a val assigned only in the init block. Kotlin requires each one to be
     * assigned exactly once before construction ends, so a new property needs an assignment below
     * and a key in the companion object.
     */
    override val bolaAlgorithm: String
    /**
     * Holds an ordinal, not a name. It depends on the declaration order of BolaAlgorithm, so
     * reordering that enum changes the stored number without any change to the configured string.
     */
    override val bolaAlgorithmIndex: Int
    override val bufferScaler: Float
    override val tradeOffFactor: Float
    override val bufferLowWatermarkSeconds: Float
    override val bufferHighWatermarkSeconds: Float
    override val transientStateBufferThresholdSeconds: Float
    override val minAbandonBitratePercent: Float
    override val abandonGoodnessValueThreshold: Float
    override val startupBitratePercent: Float
    override val rampUpGoodnessValueFactor: Float
    override val maxRampUpQualityLevel: Int
    override val transientClipMaxDurationFactor: Float
    override val transientBufferDurationIncrementScaleFactor: Float
    override val maxAvailableBufferDurationScaleFactorLow: Float
    override val maxAvailableBufferDurationScaleFactorHigh: Float
    override val shouldCompensateMaxBufferForPlayerDelay: Boolean
    override val shouldCompensateForDownloaderStall: Boolean
    override val maxNumCancellationsPerFragment: Int
    override val shouldAllowAggressiveRDPForLowBuffer: Boolean
    override val audioSubtitleConcurrentDownloadRequests: Int
    override val videoConcurrentDownloadRequests: Int
    override val numberOfFutureFragmentsToCheck: Int
    override val audioSubtitleDownloadTimeoutMillis: Long
    override val minVideoDownloadTimeoutMillis: Long
    override val maxVideoDownloadTimeoutMillis: Long
    override val videoDownloadReservedTimeMillis: Long
    override val videoDownloadTimeoutWhenNotPlayingMillis: Long
    override val fragmentSizeOverhead: Float
    override val timeoutCalculationStrategy: String
    /**
     * Ordinal of the TimeoutStrategy constant whose name equals timeoutCalculationStrategy. It
     * falls back to BUFFERED_DURATION's ordinal when no constant matches.
     */
    override val validatedTimeoutCalculationStrategy: Int
    override val reviewDownloadProgressStrategy: String
    /**
     * Ordinal of the ReviewDownloadProgressStrategy constant named by
     * reviewDownloadProgressStrategy. It falls back to EARLY_REVIEW_DOWNLOAD_PROGRESS's ordinal
     * when no constant matches.
     */
    override val validatedReviewDownloadProgressStrategy: Int

    /**
     * Each derived ordinal reads the string property assigned just before it. Those pairs must
     * keep this order, because Kotlin rejects reading a val before it is assigned in the init
     * block.
     */
    init {
        // Each getter receives the value bolaConfig already exposes as its default. A key absent
        // from the maps therefore leaves the setting equal to bolaConfig's value.
        this.bolaAlgorithm = this.getStringConfigValue(CONFIG_BOLA_ALGORITHM, bolaConfig.bolaAlgorithm)
        // Whatever constant validateNameWithDefault returns for the resolved name supplies the
        // ordinal. The raw string stays in bolaAlgorithm, so both the configured name and the
        // resolved index are exposed.
        this.bolaAlgorithmIndex = BolaAlgorithm.validateNameWithDefault(bolaAlgorithm).ordinal
        this.bufferScaler = this.getFloatConfigValue(CONFIG_BUFFER_SCALER, bolaConfig.bufferScaler)
        this.tradeOffFactor = this.getFloatConfigValue(CONFIG_TRADE_OFF_FACTOR, bolaConfig.tradeOffFactor)
        this.bufferLowWatermarkSeconds = this.getFloatConfigValue(CONFIG_BUFFER_LOW_WATERMARK_SECONDS, bolaConfig.bufferLowWatermarkSeconds)
        this.bufferHighWatermarkSeconds = this.getFloatConfigValue(CONFIG_BUFFER_HIGH_WATERMARK_SECONDS, bolaConfig.bufferHighWatermarkSeconds)
        this.transientStateBufferThresholdSeconds = this.getFloatConfigValue(CONFIG_TRANSIENT_STATE_BUFFER_THRESHOLD_SECONDS, bolaConfig.transientStateBufferThresholdSeconds)
        this.minAbandonBitratePercent = this.getFloatConfigValue(CONFIG_MIN_ABANDON_BITRATE_PERCENT, bolaConfig.minAbandonBitratePercent)
        this.abandonGoodnessValueThreshold = this.getFloatConfigValue(CONFIG_ABANDON_GOODNESS_VALUE_THRESHOLD, bolaConfig.abandonGoodnessValueThreshold)
        this.startupBitratePercent = this.getFloatConfigValue(CONFIG_STARTUP_BITRATE_PERCENT, bolaConfig.startupBitratePercent)
        this.rampUpGoodnessValueFactor = this.getFloatConfigValue(CONFIG_RAMP_UP_GOODNESS_VALUE_FACTOR, bolaConfig.rampUpGoodnessValueFactor)
        // Integer, long and boolean settings go through their own typed getters. A key must be
        // read with the getter matching its property's type.
        this.maxRampUpQualityLevel = this.getIntegerConfigValue(CONFIG_MAX_RAMP_UP_QUALITY_LEVEL, bolaConfig.maxRampUpQualityLevel)
        this.transientClipMaxDurationFactor = this.getFloatConfigValue(CONFIG_TRANSIENT_CLIP_MAX_DURATION_FACTOR, bolaConfig.transientClipMaxDurationFactor)
        this.transientBufferDurationIncrementScaleFactor = this.getFloatConfigValue(CONFIG_TRANSIENT_BUFFER_DURATION_INCREMENT_SCALE_FACTOR, bolaConfig.transientBufferDurationIncrementScaleFactor)
        this.maxAvailableBufferDurationScaleFactorLow = this.getFloatConfigValue(CONFIG_MAX_AVAILABLE_BUFFER_DURATION_SCALE_FACTOR_LOW, bolaConfig.maxAvailableBufferDurationScaleFactorLow)
        this.maxAvailableBufferDurationScaleFactorHigh = this.getFloatConfigValue(CONFIG_MAX_AVAILABLE_BUFFER_DURATION_SCALE_FACTOR_HIGH, bolaConfig.maxAvailableBufferDurationScaleFactorHigh)
        this.shouldCompensateMaxBufferForPlayerDelay = this.getBooleanConfigValue(CONFIG_SHOULD_COMPENSATE_MAX_BUFFER_FOR_PLAYER_DELAY, bolaConfig.shouldCompensateMaxBufferForPlayerDelay)
        this.shouldCompensateForDownloaderStall = this.getBooleanConfigValue(CONFIG_SHOULD_COMPENSATE_FOR_DOWNLOADER_STALL, bolaConfig.shouldCompensateForDownloaderStall)
        this.maxNumCancellationsPerFragment = this.getIntegerConfigValue(CONFIG_MAX_NUM_CANCELLATIONS_PER_FRAGMENT, bolaConfig.maxNumCancellationsPerFragment)
        this.shouldAllowAggressiveRDPForLowBuffer = this.getBooleanConfigValue(CONFIG_SHOULD_ALLOW_AGGRESSIVE_RDP_FOR_LOW_BUFFER, bolaConfig.shouldAllowAggressiveRDPForLowBuffer)
        this.audioSubtitleConcurrentDownloadRequests = this.getIntegerConfigValue(CONFIG_AUDIO_SUBTITLE_CONCURRENT_DOWNLOAD_REQUESTS, bolaConfig.audioSubtitleConcurrentDownloadRequests)
        this.videoConcurrentDownloadRequests = this.getIntegerConfigValue(CONFIG_VIDEO_CONCURRENT_DOWNLOAD_REQUESTS, bolaConfig.videoConcurrentDownloadRequests)
        this.numberOfFutureFragmentsToCheck = this.getIntegerConfigValue(CONFIG_NUMBER_OF_FUTURE_FRAGMENTS_TO_CHECK, bolaConfig.numberOfFutureFragmentsToCheck)
        // The timeout settings are Long milliseconds, read with getLongConfigValue and not the
        // integer getter.
        this.audioSubtitleDownloadTimeoutMillis = this.getLongConfigValue(CONFIG_AUDIO_SUBTITLE_DOWNLOAD_TIMEOUT_MILLIS, bolaConfig.audioSubtitleDownloadTimeoutMillis)
        this.minVideoDownloadTimeoutMillis = this.getLongConfigValue(CONFIG_MIN_VIDEO_DOWNLOAD_TIMEOUT_MILLIS, bolaConfig.minVideoDownloadTimeoutMillis)
        this.maxVideoDownloadTimeoutMillis = this.getLongConfigValue(CONFIG_MAX_VIDEO_DOWNLOAD_TIMEOUT_MILLIS, bolaConfig.maxVideoDownloadTimeoutMillis)
        this.videoDownloadReservedTimeMillis = this.getLongConfigValue(CONFIG_VIDEO_DOWNLOAD_RESERVED_TIME_MILLIS, bolaConfig.videoDownloadReservedTimeMillis)
        this.videoDownloadTimeoutWhenNotPlayingMillis = this.getLongConfigValue(CONFIG_VIDEO_DOWNLOAD_TIMEOUT_WHEN_NOT_PLAYING_MILLIS, bolaConfig.videoDownloadTimeoutWhenNotPlayingMillis)
        this.fragmentSizeOverhead = this.getFloatConfigValue(CONFIG_FRAGMENT_SIZE_OVERHEAD, bolaConfig.fragmentSizeOverhead)
        // The raw string is stored unchanged even when it names no TimeoutStrategy. In that case
        // this property and validatedTimeoutCalculationStrategy can disagree.
        this.timeoutCalculationStrategy = this.getStringConfigValue(CONFIG_TIMEOUT_CALCULATION_STRATEGY, bolaConfig.timeoutCalculationStrategy)
        // Enum valueOf needs an exact, case-sensitive match of a constant name. For example,
        // "buffered_duration" in lower case throws IllegalArgumentException, and the catch stores
        // BUFFERED_DURATION's ordinal instead.
        this.validatedTimeoutCalculationStrategy = try {
            TimeoutStrategy.valueOf(timeoutCalculationStrategy).ordinal
        } catch (e: IllegalArgumentException) {
            // Logs the rejected name's exception before the fallback, so a bad configured value
            // stays visible even though construction continues.
            DLog.exceptionf(e, "Not valid TimeoutStrategy mapping; fallback to default")
            TimeoutStrategy.BUFFERED_DURATION.ordinal
        }
        // Resolved the same way as the timeout strategy: the raw name is stored first, then
        // validated into an ordinal on the next statement.
        this.reviewDownloadProgressStrategy = this.getStringConfigValue(CONFIG_REVIEW_DOWNLOAD_PROGRESS_STRATEGY, bolaConfig.reviewDownloadProgressStrategy)
        // Only IllegalArgumentException is caught, which is what valueOf throws for a non-null
        // name matching no constant. Any other exception from this block propagates out of the
        // constructor.
        this.validatedReviewDownloadProgressStrategy = try {
            ReviewDownloadProgressStrategy.valueOf(reviewDownloadProgressStrategy).ordinal
        } catch (e: IllegalArgumentException) {
            DLog.exceptionf(e, "Not valid ReviewDownloadProgressStrategy mapping; fallback to default")
            // Default used whenever the configured name does not match a
            // ReviewDownloadProgressStrategy constant exactly.
            ReviewDownloadProgressStrategy.EARLY_REVIEW_DOWNLOAD_PROGRESS.ordinal
        }
    }

    /**
     * Holds the configuration keys. Every key is built by getFullConfigName, so all of them share
     * one prefix.
     */
    companion object {
        /**
         * Prepends the fixed prefix to a short setting name. For example, "bufferScaler" becomes
         * "bola_bufferScaler".
         */
        private fun getFullConfigName(configName: String): String {
            return "bola_$configName"
        }

        /**
         * This key is "bola_algorithm", not "bola_bolaAlgorithm". A key name does not always
         * repeat its property name, so check the string here when looking up a setting.
         */
        private val CONFIG_BOLA_ALGORITHM: String = getFullConfigName("algorithm")
        private val CONFIG_BUFFER_SCALER: String = getFullConfigName("bufferScaler")
        private val CONFIG_TRADE_OFF_FACTOR: String = getFullConfigName("tradeOffFactor")
        private val CONFIG_BUFFER_LOW_WATERMARK_SECONDS: String = getFullConfigName("bufferLowWatermarkSeconds")
        private val CONFIG_BUFFER_HIGH_WATERMARK_SECONDS: String = getFullConfigName("bufferHighWatermarkSeconds")
        private val CONFIG_TRANSIENT_STATE_BUFFER_THRESHOLD_SECONDS: String = getFullConfigName("transientStateBufferThresholdSeconds")
        private val CONFIG_MIN_ABANDON_BITRATE_PERCENT: String = getFullConfigName("minAbandonBitratePercent")
        private val CONFIG_ABANDON_GOODNESS_VALUE_THRESHOLD: String = getFullConfigName("abandonGoodnessValueThreshold")
        private val CONFIG_STARTUP_BITRATE_PERCENT: String = getFullConfigName("startupBitratePercent")
        private val CONFIG_RAMP_UP_GOODNESS_VALUE_FACTOR: String = getFullConfigName("rampUpGoodnessValueFactor")
        private val CONFIG_MAX_RAMP_UP_QUALITY_LEVEL: String = getFullConfigName("maxRampUpQualityLevel")
        private val CONFIG_TRANSIENT_CLIP_MAX_DURATION_FACTOR: String = getFullConfigName("transientClipMaxDurationFactor")
        private val CONFIG_TRANSIENT_BUFFER_DURATION_INCREMENT_SCALE_FACTOR: String = getFullConfigName("transientBufferDurationIncrementScaleFactor")
        private val CONFIG_MAX_AVAILABLE_BUFFER_DURATION_SCALE_FACTOR_LOW: String = getFullConfigName("maxAvailableBufferDurationScaleFactorLow")
        private val CONFIG_MAX_AVAILABLE_BUFFER_DURATION_SCALE_FACTOR_HIGH: String = getFullConfigName("maxAvailableBufferDurationScaleFactorHigh")
        private val CONFIG_SHOULD_COMPENSATE_MAX_BUFFER_FOR_PLAYER_DELAY: String = getFullConfigName("shouldCompensateMaxBufferForPlayerDelay")
        private val CONFIG_SHOULD_COMPENSATE_FOR_DOWNLOADER_STALL: String = getFullConfigName("shouldCompensateForDownloaderStall")
        private val CONFIG_MAX_NUM_CANCELLATIONS_PER_FRAGMENT: String = getFullConfigName("maxNumCancellationsPerFragment")
        /**
         * Key spelled with the same capitalization as its property, giving
         * "bola_shouldAllowAggressiveRDPForLowBuffer".
         */
        private val CONFIG_SHOULD_ALLOW_AGGRESSIVE_RDP_FOR_LOW_BUFFER: String = getFullConfigName("shouldAllowAggressiveRDPForLowBuffer")
        private val CONFIG_AUDIO_SUBTITLE_CONCURRENT_DOWNLOAD_REQUESTS: String = getFullConfigName("audioSubtitleConcurrentDownloadRequests")
        private val CONFIG_VIDEO_CONCURRENT_DOWNLOAD_REQUESTS: String = getFullConfigName("videoConcurrentDownloadRequests")
        private val CONFIG_NUMBER_OF_FUTURE_FRAGMENTS_TO_CHECK: String = getFullConfigName("numberOfFutureFragmentsToCheck")
        private val CONFIG_AUDIO_SUBTITLE_DOWNLOAD_TIMEOUT_MILLIS: String = getFullConfigName("audioSubtitleDownloadTimeoutMillis")
        private val CONFIG_MIN_VIDEO_DOWNLOAD_TIMEOUT_MILLIS: String = getFullConfigName("minVideoDownloadTimeoutMillis")
        private val CONFIG_MAX_VIDEO_DOWNLOAD_TIMEOUT_MILLIS: String = getFullConfigName("maxVideoDownloadTimeoutMillis")
        private val CONFIG_VIDEO_DOWNLOAD_RESERVED_TIME_MILLIS: String = getFullConfigName("videoDownloadReservedTimeMillis")
        private val CONFIG_VIDEO_DOWNLOAD_TIMEOUT_WHEN_NOT_PLAYING_MILLIS: String = getFullConfigName("videoDownloadTimeoutWhenNotPlayingMillis")
        /**
         * Read as a Float, so the stored value must parse as a floating-point number rather than
         * an integer count.
         */
        private val CONFIG_FRAGMENT_SIZE_OVERHEAD: String = getFullConfigName("fragmentSizeOverhead")
        /**
         * The value under this key must be the exact name of a TimeoutStrategy constant to be
         * used; otherwise the init block falls back to BUFFERED_DURATION.
         */
        private val CONFIG_TIMEOUT_CALCULATION_STRATEGY: String = getFullConfigName("timeoutCalculationStrategy")
        /**
         * The value under this key must exactly name a ReviewDownloadProgressStrategy constant;
         * otherwise the init block falls back to EARLY_REVIEW_DOWNLOAD_PROGRESS.
         */
        private val CONFIG_REVIEW_DOWNLOAD_PROGRESS_STRATEGY: String = getFullConfigName("reviewDownloadProgressStrategy")
    }
}
