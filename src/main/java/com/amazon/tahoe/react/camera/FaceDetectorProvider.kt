/*
 * Builds a fast-mode face detector that reports all landmarks and classifications with tracking
 * enabled. A MultiProcessor attached to the detector creates a separate FaceTracker for each
 * tracked face, and every tracker shares the same overlay, context and camera-facing flag.
 */
package com.amazon.tahoe.react.camera

import android.content.Context
import android.util.Log
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.FaceDetector

fun createFaceDetector(context: Context, graphicOverlay: GraphicOverlay, isFrontFacing: Boolean): FaceDetector {
    val detector = FaceDetector.Builder(context)
            .setLandmarkType(FaceDetector.ALL_LANDMARKS)
            .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
            .setTrackingEnabled(true)
            .setMode(FaceDetector.FAST_MODE)
            .build()

    val factory = object : MultiProcessor.Factory<Face> {
        override fun create(face: Face): FaceTracker {
            return FaceTracker(graphicOverlay, context, isFrontFacing)
        }
    }

    detector.setProcessor(MultiProcessor.Builder(factory).build())

    // The detector is returned even when it is not operational; only a warning is logged, so
    // callers may get a detector that finds no faces yet.
    if (!detector.isOperational) {
        Log.w("CameraActivity", "Face detector dependencies are not yet available.")
    }

    return detector
}
