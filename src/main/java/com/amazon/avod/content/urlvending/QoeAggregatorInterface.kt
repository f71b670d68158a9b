package com.amazon.avod.content.urlvending

import com.amazon.avod.content.event.ContentEventBufferFullnessChanged
import com.amazon.avod.content.event.ContentEventFragmentDownloaded
import com.amazon.avod.content.smoothstream.manifest.acquisition.events.NewContentDownloadedEvent
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper

/**
 * Encapsulate logic for tracking and calculating QOE related stats. Such as average bandwidth & change in bandwidth.
 */
interface QoeAggregatorInterface {
    /*
     * Network indicator.
     */
    val networkName: String

    /**
     * Mutable count of recorded samples. QoeAggregator adds one per fragment and one per manifest
     * download.
     */
    var sampleCount: Int

    /*
     * Bitrates of the highest and lowest playable quality levels.
     */
    val maxBitrateBps: Int

    /**
     * QoeAggregator returns 0 for both bitrate bounds when no clamper is set.
     */
    val minBitrateBps: Int

    /**
     * Rolling average of the bitrates of downloaded fragments.
     */
    val bitrateBps: Int

    /*
     * Download logic keeps downloading ahead until reaching a fixed threshold. This number is that max future
     * buffer size.
     */
    val maxFrontBufferSizeMillis: Long

    /*
     * The amount of media samples already in client's device.
     */
    val frontBufferSizeMillis: Int

    val avgBandwidthBps: Int

    /**
     * Smoothed difference between each new bandwidth sample and the running average bandwidth.
     */
    val bandwidthChangeBps: Int

    val avgLatencyMillis: Int

    /*
     * Change in time taken to download the media segment.
     */
    val latencyChangeMillis: Int

    /*
     * Number of buffering events within the tracking window.
     */
    val numOfBufferingEvent: Int

    /**
     * Total time spent buffering within the tracking window, in millis.
     */
    val timeSpentBufferingMillis: Int

    val avgManifestLatencyMillis: Int

    /*
     * Change in time taken to download the manifest.
     */
    val manifestLatencyChangeMillis: Int

    /**
     * Smoothed recent values, kept separately from the avg* aggregators and sized by their own
     * sample counts.
     */
    val latencyMillis: Int

    val bandwidthBps: Int

    val manifestLatencyMillis: Int

    /**
     * Replaces the clamper that supplies maxBitrateBps and minBitrateBps.
     */
    fun setClamper(_clamper: QualityLevelClamper)

    fun handleFragmentDownloadedEvent(downloadedFragment: ContentEventFragmentDownloaded)

    /**
     * handle manifest downloaded event
     */
    fun handleManifestDownloadedEvent(contentDownloaded: NewContentDownloadedEvent)

    /*
     * handle buffer fullness change event
     * when Media's local buffered front size changed
     */
    fun handleBufferFullnessChangedEvent(bufferFullness: ContentEventBufferFullnessChanged)

    /*
     * When Media is buffering, add the start time of the event into our counter
     */
    fun onBufferingStart()

    /*
     * When Media finished buffering, end the tracked buffering event
     */
    fun onBufferingStop()
}
