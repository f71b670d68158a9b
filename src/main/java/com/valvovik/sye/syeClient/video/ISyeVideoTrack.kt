/*
 * Read-only description of one video track: size, codec and bitrate.
 */
package com.valvovik.sye.syeClient.video

interface ISyeVideoTrack {
    val trackId: Long
    val width: Int
    val height: Int
    val codecName: String
    val mimeType: String
    val tsStreamType : Int
    val bitrate : Int
}
