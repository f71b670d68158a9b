package com.amazon.tahoe.react.camera

import android.graphics.PointF

/**
 * Landmark positions of the ears and ear tips.
 */
data class Ear(var leftEarPosition: PointF,
               var leftEarTipPosition: PointF,
               var rightEarPosition: PointF,
               var rightEarTipPosition: PointF)
