package com.amazon.tahoe.react.camera

/**
 * Holds two mutable rotation values for one face, eulerY and eulerZ.
 */
data class Euler(var eulerY: Float,
                 var eulerZ: Float)
