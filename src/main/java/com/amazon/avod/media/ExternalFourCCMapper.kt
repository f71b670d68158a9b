/*
 * Turns codec strings into VideoStreamType or AudioStreamType by looking them up in two
 * server-configurable string maps, then passing the mapped name to the enum's valueOf. A codec
 * missing from a map yields null. A mapped value that names no enum constant makes valueOf throw.
 */
package com.amazon.avod.media

import amazon.android.config.ConfigType
import amazon.android.config.ConfigurationValue

import com.amazon.avod.media.framework.config.MediaConfigBase

import java.util.Locale

/** Maps video and audio codec names to the 4CC-based stream types used internally */
object ExternalFourCCMapper {
    private val mCodecNameSplitter = "."
    private val mVideoCodecNameIndex = 0
    val mFourCCMapConfig = FourCCMapConfig

    fun mapVideoCodecToStreamType(codecName: String) : VideoStreamType? {
        // Only the text before the first "." is kept and lowercased, so "hvc1.1.6.L93.B0" becomes
        // "hvc1", which maps to "H265" by default.
        return mFourCCMapConfig.mVideoFourCCMap.value[codecName.split(mCodecNameSplitter)[mVideoCodecNameIndex].toLowerCase(Locale.getDefault())]
            ?.let { VideoStreamType.valueOf(it) }
    }

    fun mapAudioCodecToStreamType(codecName: String) : AudioStreamType? {
        // The whole string is lowercased, so profile suffixes count: "MP4A.40.5" matches
        // "mp4a.40.5" and gives "AACH", while a bare "mp4a" gives null.
        return mFourCCMapConfig.mAudioFourCCMap.value[codecName.toLowerCase(Locale.getDefault())]
            ?.let { AudioStreamType.valueOf(it) }
    }

    /***
     * Config for FourCCValue mapping
     */
    object FourCCMapConfig : MediaConfigBase() {
        /**
         * The default map strings separate entries with "," and key from value with ":".
         */
        private val mElementSplitter = ","
        private val mKeyValueSplitter = ":"

        /***
         * Maps video codecs to VideoStreamTypes used internally
         */
        val mVideoFourCCMap : ConfigurationValue<Map<String, String>> = newStringMapConfigValue(
            "playback_videoFourCCMap",
            "avc1:H264,h264:H264,hev1:H265,hvc1:H265,dvhe:DVHE",
            mElementSplitter,
            mKeyValueSplitter,
            ConfigType.SERVER
        )

        /***
         * Maps audio codecs to AudioStreamTypes used internally
         */
        val mAudioFourCCMap : ConfigurationValue<Map<String, String>> = newStringMapConfigValue(
            "playback_audioFourCCMap",
            "mp4a.40.2:AACL,mp4a.40.5:AACH,mp4a.40.29:AACHV2,ec-3:DDP",
            mElementSplitter,
            mKeyValueSplitter,
            ConfigType.SERVER
        )
    }
}
