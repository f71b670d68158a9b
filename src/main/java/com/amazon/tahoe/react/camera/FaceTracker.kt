/*
 * Follows one detected face across camera frames. onNewItem creates its FaceGraphic, and each
 * onUpdate adds that graphic to the overlay and redraws it from FaceLandmarksData built by the
 * helper. onMissing or onDone removes the graphic. onNewItem must run before onUpdate, because
 * faceGraphic is lateinit.
 */
package com.amazon.tahoe.react.camera

import android.content.Context

import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Tracker
import com.google.android.gms.vision.face.Face

class FaceTracker(var overlay: GraphicOverlay, val context: Context, val isFrontFacing: Boolean) : Tracker<Face>() {
    companion object {
        const val TAG = "FaceTracker"
    }

    private lateinit var faceGraphic: FaceGraphic
    /**
     * One helper per tracker, so its cached relative landmark positions and last eye states carry
     * over between updates of this face.
     */
    private var faceLandmarksDataHelper: FaceLandmarksDataHelper = FaceLandmarksDataHelper()
    private var faceLandmarksData: FaceLandmarksData = FaceLandmarksData()

    override fun onNewItem(id: Int, item: Face?) {
        faceGraphic = FaceGraphic(overlay, context, isFrontFacing)
    }

    override fun onUpdate(detections: Detector.Detections<Face>, face: Face) {
        // Adding on every update brings the graphic back after onMissing removed it.
        overlay.add(faceGraphic)
        faceLandmarksData = faceLandmarksDataHelper.processFaceLandmarks(face)
        faceGraphic.update(faceLandmarksData)
    }

    override fun onMissing(detections: Detector.Detections<Face>) {
        overlay.remove(faceGraphic)
    }

    override fun onDone() {
        overlay.remove(faceGraphic)
    }
}
