package com.amazon.tahoe.react.camera

import android.graphics.PointF

/**
 * Landmark position of a nose.
 */
data class Nose (
    var noseBasePosition: PointF
)
