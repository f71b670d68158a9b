package com.amazon.tahoe.react.camera

import android.graphics.PointF

/**
 * Holds a face's left and right cheek points as mutable PointF values.
 */
data class Cheek(var leftCheekPosition: PointF,
                 var rightCheekPosition: PointF)
