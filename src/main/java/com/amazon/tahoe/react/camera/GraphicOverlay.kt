package com.amazon.tahoe.react.camera

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.google.android.gms.vision.CameraSource

/**
 * A view laid over the camera preview that draws the graphics of the detected faces. Graphics
 * give their points in camera preview coordinates; translateX and translateY scale them to this
 * view, mirrored for the front camera.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private val lock = Any()
    private val graphics = mutableSetOf<Graphic>()
    private var previewWidth = 0
    private var previewHeight = 0
    private var facing = CameraSource.CAMERA_FACING_BACK

    /**
     * A drawing over one detected item.
     */
    abstract class Graphic(private val overlay: GraphicOverlay) {
        abstract fun draw(canvas: Canvas)

        /**
         * Scales a preview x coordinate to this view, mirrored when the front camera is used.
         */
        fun translateX(x: Float): Float {
            val scaled = x * overlay.widthScale()
            return if (overlay.facing == CameraSource.CAMERA_FACING_FRONT) overlay.width - scaled else scaled
        }

        fun translateY(y: Float): Float = y * overlay.heightScale()

        fun invalidate() = overlay.postInvalidate()
    }

    fun clear() {
        synchronized(lock) { graphics.clear() }
        postInvalidate()
    }

    fun add(graphic: Graphic) {
        synchronized(lock) { graphics.add(graphic) }
        postInvalidate()
    }

    fun remove(graphic: Graphic) {
        synchronized(lock) { graphics.remove(graphic) }
        postInvalidate()
    }

    /**
     * Sets the size of the camera preview and the camera facing, which the coordinates of the
     * graphics refer to.
     */
    fun setCameraInfo(previewWidth: Int, previewHeight: Int, facing: Int) {
        synchronized(lock) {
            this.previewWidth = previewWidth
            this.previewHeight = previewHeight
            this.facing = facing
        }
        postInvalidate()
    }

    private fun widthScale(): Float = if (previewWidth > 0) width.toFloat() / previewWidth else 1f

    private fun heightScale(): Float = if (previewHeight > 0) height.toFloat() / previewHeight else 1f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(lock) {
            graphics.forEach { it.draw(canvas) }
        }
    }
}
