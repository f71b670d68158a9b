/*
 * A mutable width and height, read through Resolution2; set replaces both, and matches compares
 * both.
 */
package com.valvovik.sye.syeClient.video.surface

/**
 * A changeable width and height in pixels.
 */
class Size2(private var width: Int = 0, private var height: Int = 0) : Resolution2 {
    /**
     * Takes a snapshot of other's two numbers; later changes to other don't show here.
     */
    constructor(other: Resolution2) : this(other.width(), other.height())

    override fun width(): Int = width

    override fun height(): Int = height

    fun set(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun matches(width: Int, height: Int): Boolean = this.width == width && this.height == height
}
