package com.amazon.tahoe.react.rothko.deviceproxy

import com.amazon.tahoe.react.utils.Pfm

object AivUrlUtils {

    private const val DEFAULT_URL = "https://na.api.amazonvideo.com"

    private val BASE_ENDPOINTS: Map<Pfm, String> = mapOf(
        Pfm.US to DEFAULT_URL,
        Pfm.UK to "https://eu.api.amazonvideo.com",
        Pfm.DE to "https://eu.api.amazonvideo.com",
        Pfm.JP to "https://fe.api.amazonvideo.com",
        Pfm.CA to DEFAULT_URL
    )

    /**
     * Read on every access, so a change in Pfm.peek() applies to the next URL; a null or unmapped
     * marketplace falls back to the North America host.
     */
    private val baseUrl: String
        get() = baseUrlSetting ?: Pfm.peek()?.run { BASE_ENDPOINTS[this] } ?: DEFAULT_URL

    /**
     * Setting: when set, this base URL is used for every marketplace (tests point it at a local
     * server).
     */
    @Volatile
    var baseUrlSetting: String? = null

    val updateStreamServiceUrl: String
        get() = "%s%s".format(baseUrl, "/cdp/usage/UpdateStream")

    val playbackResourceServiceUrl: String
        get() = "%s%s".format(baseUrl, "/cdp/catalog/GetPlaybackResources")
}
