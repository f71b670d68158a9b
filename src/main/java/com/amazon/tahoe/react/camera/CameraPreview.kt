/*
 * Hosts a SurfaceView and starts a CameraSource on it only once a start has been requested and the
 * surface exists. start records the source and sets the request flag. surfaceCreated and onLayout
 * both retry startIfReady, so whichever of the two comes last actually starts the camera. After
 * starting, the preview size is passed to the overlay, ordered to match the device orientation.
 */
package com.amazon.tahoe.react.camera

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import com.google.android.gms.vision.CameraSource
import java.io.IOException

class CameraPreview(context: Context, attrs: AttributeSet) : ViewGroup(context, attrs) {
    /**
     * Set and cleared only by the surface callback; no camera start is attempted while it is
     * false.
     */
    private var surfaceAvailable = false
    /**
     * Set by start and cleared once the camera has started, so later layouts or surface events do
     * not start the same source again.
     */
    private var startRequested = false

    private var cameraSource: CameraSource? = null
    private var overlay: GraphicOverlay? = null
    private val surfaceView = SurfaceView(context)

    init {
        surfaceView.holder.addCallback(SurfaceCallback())
        addView(surfaceView)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top

        // Every child is laid out at the size of this view in either orientation.
        var i = 0
        while (i < childCount) {
            getChildAt(i).layout(0, 0, width, height)
            ++i
        }

        try {
            // Runs on every layout pass, but it is a no-op unless a start is still pending and the
            // surface exists.
            startIfReady()
        } catch (e: IOException) {
            Log.e(TAG, "Could not start camera source.", e)
        }
    }

    /**
     * Starts the cameraSource.
     */
    @Throws(IOException::class)
    fun start(cameraSource: CameraSource) {
        this.cameraSource = cameraSource

        if (cameraSource != null) {
            startRequested = true
            startIfReady()
        }
    }

    @Throws(IOException::class)
    fun start(cameraSource: CameraSource, overlay: GraphicOverlay) {
        this.overlay = overlay
        // The overlay is stored before starting so that startIfReady can hand it the preview size
        // in the same call.
        start(cameraSource)
    }

    /**
     * Stops the camera.
     */
    fun stop() {
        cameraSource?.stop()
    }

    /**
     * Releases the cameraSource.
     */
    fun release() {
        if (cameraSource != null) {
            cameraSource?.release()
            // Nulling the field turns later stop calls into no-ops; to preview again, start must
            // be called with a new source.
            cameraSource = null
        }
    }

    @Throws(IOException::class)
    private fun startIfReady() {
        if (startRequested && surfaceAvailable) {
            // If this throws, startRequested stays true, so the next surfaceCreated or layout pass
            // tries again.
            cameraSource?.start(surfaceView.holder)
            overlay?.also {
                val size = cameraSource?.previewSize
                // For a 1280x720 preview, min is 720 and max is 1280. Portrait passes (720, 1280)
                // to the overlay and landscape passes (1280, 720).
                val min = size?.let { Math.min(it.width, it.height) }
                val max = size?.let { Math.max(it.width, it.height) }

                if (isPortraitMode()) {
                    cameraSource?.cameraFacing?.let { facing ->
                        if (min != null) {
                            if (max != null) {
                                overlay?.setCameraInfo(min, max, facing)
                            }
                        }
                    }
                } else {
                    cameraSource?.cameraFacing?.let { facing ->
                        if (max != null) {
                            if (min != null) {
                                overlay?.setCameraInfo(max, min, facing)
                            }
                        }
                    }
                }
            }
            startRequested = false
        }
    }

    /**
     * Surface Callback
     */
    private inner class SurfaceCallback : SurfaceHolder.Callback {

        override fun surfaceCreated(surface: SurfaceHolder) {
            surfaceAvailable = true

            try {
                startIfReady()
            } catch (e: IOException) {
                Log.e(TAG, "Could not start camera source.", e)
            }
        }

        override fun surfaceDestroyed(surface: SurfaceHolder) {
            // This only blocks future starts; a camera that is already running is left as it is.
            surfaceAvailable = false
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int,
                                    height: Int) {
        }
    }

    /**
     * Return true if phone is in portrait mode
     */
    private fun isPortraitMode(): Boolean {
        // Any other orientation value, or a missing context, counts as landscape.
        return context?.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    companion object {
        const val TAG = "CameraPreview"
    }
}
