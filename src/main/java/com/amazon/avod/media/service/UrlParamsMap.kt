/*
 * Collects URL query parameters in paramsMap, URL-encoding each key and value as UTF-8 when the
 * playback resource config asks for it. Callers add pairs through put and read the map afterwards.
 * A pair is dropped if its key or value is null, or if encoding fails.
 */
package com.amazon.avod.media.service

import com.amazon.avod.playbackresource.PlaybackResourceConfig
import com.amazon.avod.util.DLog

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class UrlParamsMap(private val playbackResourceConfig: PlaybackResourceConfig) {
    val paramsMap: MutableMap<String, String> = HashMap()

    constructor() : this(PlaybackResourceConfig.getInstance())

    /**
     * @param key   the param name
     * @param value the param value
     */
    fun put(key: String?, value: String?) {
        // When encoding is turned off, the key and value are stored exactly as given.
        val encodedKey = if (key != null) encodeUTF8(key) else null
        val encodedValue = if (value != null) encodeUTF8(value) else null
        if (encodedKey != null && encodedValue != null) {
            paramsMap[encodedKey] = encodedValue
        }
    }

    private fun encodeUTF8(str: String): String? {
        var rv: String? = str
        try {
            if (playbackResourceConfig.shouldUTF8EncodeCommonParams()) {
                rv = URLEncoder.encode(str, "UTF-8")
            }
        } catch (e: UnsupportedEncodingException) {
            DLog.exceptionf(e, "Unable to encode $str")
            // Returning null tells put to skip the whole pair rather than store a half-encoded
            // entry.
            rv = null
        }
        return rv
    }
}
