package com.valvovik.sye.syeClient.video.surface

/**
 * A width and height in pixels.
 */
interface Resolution2 {
    fun width(): Int
    fun height(): Int
}
