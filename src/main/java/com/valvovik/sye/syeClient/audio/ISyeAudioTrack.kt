/*
 * Read-only description of one audio track: identity, language, codec, channel layout and bitrate.
 */
package com.valvovik.sye.syeClient.audio

interface ISyeAudioTrack {
    val trackId: Long
    val language: String?
    val codecName: String
    val mimeType: String
    val numChannels: Int
    val sampleRate: Int
    val tsStreamType : Int
    val bitrate : Int
}
