package com.amazon.tahoe.react.camera

import android.graphics.PointF

/**
 * Landmark positions of a mouth.
 */
data class Mouth (
    var mouthLeftPosition: PointF,
    var mouthBottomPosition: PointF,
    var mouthRightPosition: PointF
)
