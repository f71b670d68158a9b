package com.amazon.tahoe.react.camera

import android.graphics.PointF

// Class to hold the data we want for a detected face, refer to
// https://developers.google.com/android/reference/com/google/android/gms/vision/face/Face
// for properties that can be accessed from a face object.
data class FaceLandmarksData(
      var position: PointF = PointF(0f, 0f),
      var height: Float = 0f,
      var width: Float = 0f,
      var isSmiling: Boolean = false,
      var euler: Euler = Euler(0f, 0f),
      var eye: Eye = Eye(false, false, PointF(0f, 0f), PointF(0f, 0f)),
      var cheek: Cheek = Cheek(PointF(0f, 0f), PointF(0f, 0f)),
      var nose: Nose = Nose(PointF(0f, 0f)),
      var ear: Ear = Ear(PointF(0f, 0f), PointF(0f, 0f), PointF(0f, 0f), PointF(0f, 0f)),
      var mouth: Mouth = Mouth(PointF(0f, 0f), PointF(0f, 0f), PointF(0f, 0f)))
