package com.amazon.tahoe.react.camera

import android.graphics.PointF

/**
 * Whether each eye is open, and the eye positions.
 */
data class Eye(var isLeftEyeOpen: Boolean,
               var isRightEyeOpen: Boolean,
               var leftEyePosition: PointF,
               var rightEyePosition: PointF)
