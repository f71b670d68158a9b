/*
 * Exponentially smooths floats: with alpha 0.5, previous 1 and input 3, returns 2.
 */
package com.amazon.tahoe.react.webview

class LowPassFilter(private val alpha: Float, private var previous: Float) {
    fun filter(value: Float): Float {
        previous = previous * alpha + value * (1 - alpha)
        return previous
    }
}
