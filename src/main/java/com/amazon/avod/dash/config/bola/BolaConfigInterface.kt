/*
 * Declares the read-only settings for BOLA ABR: concurrency and timeouts for audio, subtitle and
 * video downloads, buffer watermarks, bitrate percentages, ramp-up and abandonment tuning,
 * strategy and algorithm selectors, and scale factors for transient buffer states.
 */
package com.amazon.avod.dash.config.bola

/**
 *  Interface for configuration of the Buffer Occupancy-based Lyapunov Optimization (BOLA) ABR and Dynamic settings
 */
interface BolaConfigInterface {
    val audioSubtitleConcurrentDownloadRequests: Int
    val audioSubtitleDownloadTimeoutMillis: Long
    /**
     * Buffer watermarks and thresholds are Float seconds, while download timeouts and reserved
     * time are Long milliseconds, so mixing them needs a unit conversion.
     */
    val bufferLowWatermarkSeconds: Float
    val bufferHighWatermarkSeconds: Float
    val videoConcurrentDownloadRequests: Int
    val videoDownloadReservedTimeMillis: Long
    val minVideoDownloadTimeoutMillis: Long
    val maxVideoDownloadTimeoutMillis: Long
    val videoDownloadTimeoutWhenNotPlayingMillis: Long
    val tradeOffFactor: Float
    val startupBitratePercent: Float
    val minAbandonBitratePercent: Float
    val maxRampUpQualityLevel: Int
    val bufferScaler: Float
    val maxNumCancellationsPerFragment: Int
    /**
     * Each strategy comes as both a raw string and an Int named validated. The interface does not
     * link the pair, so an implementation decides how the Int is derived.
     */
    val timeoutCalculationStrategy: String
    val validatedTimeoutCalculationStrategy: Int
    val reviewDownloadProgressStrategy: String
    val validatedReviewDownloadProgressStrategy: Int
    val bolaAlgorithmIndex: Int
    /**
     * BolaAlgorithm.validateNameWithDefault accepts a string like this and returns
     * DYNAMIC_TRADE_OFF_FACTOR when the name matches no constant.
     */
    val bolaAlgorithm: String
    val fragmentSizeOverhead: Float
    val shouldCompensateForDownloaderStall: Boolean
    val shouldAllowAggressiveRDPForLowBuffer: Boolean
    val abandonGoodnessValueThreshold: Float
    val rampUpGoodnessValueFactor: Float
    val shouldCompensateMaxBufferForPlayerDelay: Boolean
    val numberOfFutureFragmentsToCheck: Int
    val transientBufferDurationIncrementScaleFactor: Float
    val maxAvailableBufferDurationScaleFactorLow: Float
    val maxAvailableBufferDurationScaleFactorHigh: Float
    val transientClipMaxDurationFactor: Float
    val transientStateBufferThresholdSeconds: Float
}
