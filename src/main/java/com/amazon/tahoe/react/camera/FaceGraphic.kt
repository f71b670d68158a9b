/*
 * Draws a glasses image and a nose image over one detected face on a GraphicOverlay. update copies
 * the latest landmark positions from a FaceLandmarksData and invalidates. draw maps the
 * image-space points into view coordinates with translateX and translateY and sizes both drawables
 * from them. update must run before the first draw, because the landmark positions are lateinit
 * and reading them earlier throws.
 */
package com.amazon.tahoe.react.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.drawable.Drawable
import com.amazon.tahoe.react.R

class FaceGraphic(overlay: GraphicOverlay,
                  val context: Context,
                  val isFrontFacing: Boolean) : GraphicOverlay.Graphic(overlay) {

    private var rightEyeOpen: Boolean = false
    private var leftEyeOpen: Boolean = false

    private var noseGraphic: Drawable? = null
    private var maskGraphic: Drawable? = null

    private var isSmiling: Boolean = false

    private var eulerY: Float = 0.toFloat()
    private var eulerZ: Float = 0.toFloat()

    private lateinit var position: PointF
    private var width: Float = 0.0f
    private var height: Float = 0.0f

    private lateinit var leftEyePosition: PointF
    private lateinit var rightEyePosition: PointF

    private lateinit var noseBasePosition: PointF

    private lateinit var mouthLeftPosition: PointF
    private lateinit var mouthBottomPosition: PointF
    private lateinit var mouthRightPosition: PointF

    private lateinit var leftEarPosition: PointF
    private lateinit var rightEarPosition: PointF

    init {
        // Drawables are held as nullable, so each drawing step uses safe calls on them.
        noseGraphic = context.getDrawable(R.drawable.nose)
        maskGraphic = context.getDrawable(R.drawable.spects)
    }

    fun update(faceLandmarkData: FaceLandmarksData) {
        position = faceLandmarkData.position
        height = faceLandmarkData.height
        width = faceLandmarkData.width
        eulerY = faceLandmarkData.euler.eulerY
        eulerZ = faceLandmarkData.euler.eulerZ
        leftEyePosition = faceLandmarkData.eye.leftEyePosition
        leftEyeOpen = faceLandmarkData.eye.isLeftEyeOpen
        rightEyePosition = faceLandmarkData.eye.rightEyePosition
        rightEyeOpen = faceLandmarkData.eye.isRightEyeOpen
        noseBasePosition = faceLandmarkData.nose.noseBasePosition
        mouthLeftPosition = faceLandmarkData.mouth.mouthLeftPosition
        mouthBottomPosition = faceLandmarkData.mouth.mouthBottomPosition
        mouthRightPosition = faceLandmarkData.mouth.mouthRightPosition
        leftEarPosition = faceLandmarkData.ear.leftEarPosition
        rightEarPosition = faceLandmarkData.ear.rightEarPosition
        isSmiling = faceLandmarkData.isSmiling
        // Requests a redraw so that draw runs with the values just copied.
        invalidate()
    }

    override fun draw(canvas: Canvas) {
        // These scaled pair of points are used to draw eye glasses over the detected face anchored at
        // the eyes
        val leftEye = PointF(translateX(leftEyePosition.x), translateY(leftEyePosition.y))
        val rightEye = PointF(translateX(rightEyePosition.x), translateY(rightEyePosition.y))
        // Draw a nose filter over the detected face anchored at the nose
        val noseBase = PointF(translateX(noseBasePosition.x), translateY(noseBasePosition.y))
        val leftEar = PointF(translateX(leftEarPosition.x), translateY(leftEarPosition.y))
        val rightEar = PointF(translateX(rightEarPosition.x), translateY(rightEarPosition.y))

        // Distance between the eyes in view coordinates. For example, eyes at (100, 200) and (160,
        // 200) give 60, and noseWidth becomes 0.2 * 60 = 12.
        val euclidianDistance = Math.sqrt(((rightEye.x - leftEye.x) *
                (rightEye.x - leftEye.x) +
                (rightEye.y - leftEye.y) *
                (rightEye.y - leftEye.y)).toDouble()).toFloat()

        val noseWidth = IRIS_RADIUS_PROPORTION * euclidianDistance

        drawSpects(canvas, leftEar, rightEar, leftEye, noseBase)
        drawNoseFilter(canvas, noseBase, leftEye, rightEye, noseWidth)
    }

    private fun drawSpects(canvas: Canvas,
                           leftEar: PointF,
                           rightEar: PointF,
                           leftEye: PointF,
                           noseBase: PointF) {
        val left = leftEar.x.toInt()
        val right = rightEar.x.toInt()
        // Both vertical offsets scale with absolute y positions. With leftEye.y 200 and noseBase.y
        // 260, top is 200 - 25 = 175 and bottom is 200 + 21 = 221.
        val top = leftEye.y.toInt() - (leftEye.y / TOP_PROPORTION).toInt()
        val bottom = leftEye.y.toInt() + (noseBase.y / BOTTOM_PROPORTION).toInt()
        // Horizontally the glasses span from ear to ear; for the front camera the right ear's x is
        // passed as the first bound.
        if (isFrontFacing) maskGraphic?.setBounds(right, top, left, bottom)
        else maskGraphic?.setBounds(left, top, right, bottom)
        if (maskGraphic != null) {
            maskGraphic?.draw(canvas)
        }
    }

    private fun drawNoseFilter(canvas: Canvas, noseBase: PointF, leftEye: PointF, rightEye: PointF, noseWidth: Float) {
        // With noseBase.x 130 and noseWidth 12, the half-width is 16.8, which gives left 113 and
        // right 146 after truncation.
        val left = (noseBase.x - noseWidth * NOSE_WIDTH_SCALE_FACTOR).toInt()
        val right = (noseBase.x + noseWidth * NOSE_WIDTH_SCALE_FACTOR).toInt()
        // The eye y values are summed and converted to Int before the integer halving, so eyes at
        // y 200 and 201 give 401 / 2 = 200.
        val top = (leftEye.y + rightEye.y).toInt() / HALF_FACTOR
        val bottom = noseBase.y.toInt()
        noseGraphic?.setBounds(left, top, right, bottom)
        noseGraphic?.draw(canvas)
    }

    companion object {
        /**
         * The nose image is 2 * 1.4 = 2.8 times noseWidth wide, which is 0.56 times the eye
         * distance.
         */
        private const val NOSE_WIDTH_SCALE_FACTOR = 1.4f
        private const val IRIS_RADIUS_PROPORTION = 0.2f
        private const val TOP_PROPORTION = 8
        private const val BOTTOM_PROPORTION = 12
        private const val HALF_FACTOR = 2
        private const val TAG = "FaceGraphic"
    }
}
