package com.amazon.tahoe.react.camera

import android.graphics.PointF

import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark

// Helper class to create a FaceLandmarkData object with the relevant face data
// and a threshold for eyes closed for accurate detection.
// https://developers.google.com/vision/android/face-tracker-tutorial
class FaceLandmarksDataHelper {
    companion object {
        const val TAG = "FaceLandmarksDataHelper"
    }

    /**
     * One instance is reused and returned on every call, so callers share it, and any landmark
     * absent from a frame keeps its earlier value.
     */
    private var faceLandmarksData = FaceLandmarksData()
    // Hashmap to cache landmark positions relative to the face.
    private val previousLandmarkPositions = hashMapOf<Int, PointF>()

    /**
     * Eyes count as open until a computed probability says otherwise.
     */
    private var isPreviousLeftEyeOpen = true
    private var isPreviousRightEyeOpen = true
    private val EYE_CLOSED_THRESHOLD = 0.3f
    private val SMILING_THRESHOLD = 0.8f

    fun processFaceLandmarks(face : Face): FaceLandmarksData {
        // Relative positions are cached from this frame's landmarks before absolute ones are
        // resolved.
        updatePreviousLandmarkPositions(face)
        updateCurrentLandmarkPositions(face)
        return faceLandmarksData
    }

    // Set previous landmark position data, even if this data is missing on a fresh API call,
    // All returned landmark positions are a percentage relative to the position, height and width
    // of the face in question, so whatever the face rectangle is in absolute terms multiplying it
    // by this relative position and adding it to the absolute anchor position given by face
    // positions will give us the absolute landmark coordinates to place them at if they come
    // back as null from a fresh API call.
    private fun updatePreviousLandmarkPositions(face: Face) {
        for (landmark in face.landmarks) {
            val pos = landmark.position ?: continue
            // Stored as a fraction of the face box: face at (100, 50), 200 wide and 100 high, with
            // a landmark at (150, 100), gives (0.25, 0.5).
            previousLandmarkPositions[landmark.type] =
                PointF((pos.x - face.position.x) / face.width,
                       (pos.y - face.position.y) / face.height)
        }
    }

    private fun updateCurrentLandmarkPositions(face: Face) {
        faceLandmarksData.position = face.position
        faceLandmarksData.height = face.height
        faceLandmarksData.width = face.width
        // Strictly above 0.8. An uncomputed probability of -1 reads as not smiling.
        faceLandmarksData.isSmiling = face.isSmilingProbability > SMILING_THRESHOLD
        faceLandmarksData.euler.eulerY = face.eulerY
        faceLandmarksData.euler.eulerZ = face.eulerZ
        updateEyeOpenProbabilities(face)
        for (landmark in face.landmarks) {
            when (landmark.type) {
                // Types outside 0 to 11 are ignored and leave their fields unchanged.
                0 -> faceLandmarksData.mouth.mouthBottomPosition = getLandmarkPosition(face, landmark)
                1 -> faceLandmarksData.cheek.leftCheekPosition = getLandmarkPosition(face, landmark)
                2 -> faceLandmarksData.ear.leftEarTipPosition = getLandmarkPosition(face, landmark)
                3 -> faceLandmarksData.ear.leftEarPosition = getLandmarkPosition(face, landmark)
                4 -> faceLandmarksData.eye.leftEyePosition = getLandmarkPosition(face, landmark)
                5 -> faceLandmarksData.mouth.mouthLeftPosition = getLandmarkPosition(face, landmark)
                6 -> faceLandmarksData.nose.noseBasePosition = getLandmarkPosition(face, landmark)
                7 -> faceLandmarksData.cheek.rightCheekPosition = getLandmarkPosition(face, landmark)
                8 -> faceLandmarksData.ear.rightEarTipPosition = getLandmarkPosition(face, landmark)
                9 -> faceLandmarksData.ear.rightEarPosition = getLandmarkPosition(face, landmark)
                10 -> faceLandmarksData.eye.rightEyePosition = getLandmarkPosition(face, landmark)
                11 -> faceLandmarksData.mouth.mouthRightPosition = getLandmarkPosition(face, landmark)
            }
        }
    }

    // Leave the eyes in their last state if an update fails to detect whether
    // they are open or closed.
    private fun updateEyeOpenProbabilities(face: Face) {
        // -1 marks a probability that was not computed for this frame.
        if (face.isLeftEyeOpenProbability == -1f) {
            faceLandmarksData.eye.isLeftEyeOpen = isPreviousLeftEyeOpen
        } else {
            // 0.3 itself counts as closed.
            faceLandmarksData.eye.isLeftEyeOpen = face.isLeftEyeOpenProbability > EYE_CLOSED_THRESHOLD
            isPreviousLeftEyeOpen = faceLandmarksData.eye.isLeftEyeOpen
        }

        if (face.isRightEyeOpenProbability == -1f) {
            faceLandmarksData.eye.isRightEyeOpen = isPreviousRightEyeOpen
        } else {
            faceLandmarksData.eye.isRightEyeOpen = face.isRightEyeOpenProbability > EYE_CLOSED_THRESHOLD
            isPreviousRightEyeOpen = faceLandmarksData.eye.isRightEyeOpen
        }
    }

    private fun getLandmarkPosition(face: Face, landmark : Landmark): PointF {
        return landmark.position ?: getPreviousLandmarkPosition(face, landmark.type)
    }

    // Previous landmark position data is always a percentage relative to the position, height
    // and width of the face in question, so in any given update if we need to get an absolute
    // position from a relative one this can be done by mapping it on the original anchor points
    // and multiplying by the original face dimensions.
    private fun getPreviousLandmarkPosition(face: Face, landmarkId: Int): PointF {
        // Requires an entry already cached for this landmark type. The cast throws when there is
        // none.
        val relLandmarkPos: PointF = previousLandmarkPositions[landmarkId] as PointF
        // Maps the cached fraction onto the current face box: (0.25, 0.5) with the face at (10,
        // 20), 100 wide and 80 high, gives (35, 60).
        return PointF((face.position.x + (relLandmarkPos.x * face.width)),
                (face.position.y + (relLandmarkPos.y * face.height)))
    }
}
