/*
 * Shows a camera preview with a face-detection overlay, and lets the user pick a frame drawable as
 * the overlay background, switch between front and back cameras, and save a captured photo.
 * onCreate wires the views, then either builds the CameraSource or asks for camera permission; the
 * permission result builds and starts it, or shows a dialog that closes the activity. The source
 * is started in onResume, stopped through the preview in onPause, released in onDestroy, and
 * rebuilt whenever the facing changes. isFrontFacing chooses the camera and detector setup and is
 * passed along with each captured image.
 */
package com.amazon.tahoe.react.camera

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout

import com.amazon.tahoe.react.Feature
import com.amazon.tahoe.react.FreeTimeBaseActivity
import com.amazon.tahoe.react.R
import com.google.android.gms.vision.CameraSource

import java.io.IOException

/**
 * CameraActivity Class manages CameraActivity related methods.
 */
class CameraActivity : FreeTimeBaseActivity(), Feature {

    companion object {
        const val TAG = "CameraActivity"
        /**
         * Request code sent with the camera permission request.
         */
        private const val HANDLE_CAMERA_PERMISSION = 1
    }

    private val featureName: String = "Camera"

    /**
     * Null until permission is granted, and again after a failed start until the next
     * createCameraSource; every use goes through a null-safe call.
     */
    private var cameraSource: CameraSource? = null
    private lateinit var preview: CameraPreview
    private lateinit var graphicOverlay: GraphicOverlay
    private lateinit var backgroundImageHolder: LinearLayout
    private lateinit var captureButton: Button
    private lateinit var switchButton: Button
    /**
     * Starts on the front camera. switchCamera toggles it, and createCameraSource reads it when
     * building the source and detector.
     */
    private var isFrontFacing = true
    private val backgroundImages = arrayOf(R.drawable.frame1, R.drawable.frame2)

    override fun getFeatureName(): String {
        return featureName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.camera_activity)
        preview = findViewById(R.id.preview)!!
        graphicOverlay = findViewById(R.id.faceOverlay)!!
        captureButton = findViewById(R.id.capture_btn)!!
        captureButton.setOnClickListener {
            capturePicture()
        }
        switchButton = findViewById(R.id.switch_btn)!!
        switchButton.setOnClickListener {
            switchCamera()
        }
        backgroundImageHolder = findViewById(R.id.backgroundImageHolder)!!
        createBackgroundImageHolder()

        // With permission already granted, the source is only created here; onResume, which runs
        // after onCreate, starts it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            createCameraSource()
        } else {
            requestCameraPermission()
        }
    }

    /**
     * Contains the thumbnails of the background images whose selection results in
     * the graphicOverlay having that background.
     */
    private fun createBackgroundImageHolder() {
        // Iterating indices lets each click listener capture its own index, so for example the
        // second thumbnail sets frame2 as the overlay background.
        for (currentImage in backgroundImages.indices) {
            val thumbnailButton = ImageButton(this)
            val lParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT)
            lParam.gravity = Gravity.CENTER
            thumbnailButton.layoutParams = lParam
            thumbnailButton.setImageResource(backgroundImages[currentImage])
            thumbnailButton.setBackgroundResource(R.color.white)
            thumbnailButton.adjustViewBounds = true
            backgroundImageHolder.addView(thumbnailButton)

            thumbnailButton.setOnClickListener {
                graphicOverlay.background = applicationContext.getDrawable(backgroundImages[currentImage])
            }
        }
    }

    /**
     * Handles the requesting of the camera permissions.
     */
    private fun requestCameraPermission() {
        val permissions = arrayOf(Manifest.permission.CAMERA)
        // When no rationale is needed, the system dialog is requested at once. Otherwise an
        // indefinite snackbar explains why, and the request is made only when its OK action is
        // tapped.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, HANDLE_CAMERA_PERMISSION)
            return
        }

        val listener = View.OnClickListener {
            ActivityCompat.requestPermissions(this, permissions,
                HANDLE_CAMERA_PERMISSION)
        }

        Snackbar.make(graphicOverlay, R.string.permission_camera_rationale,
            Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.ok, listener)
            .show()
    }

    /**
     * Restarts the camera.
     */
    override fun onResume() {
        super.onResume()
        startCameraSource()
    }

    /**
     * Stops the camera.
     */
    override fun onPause() {
        super.onPause()
        preview.stop()
    }

    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraSource?.release()
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                         permissions: Array<String>,
                                         grantedPermission: IntArray) {

        // An empty result array, as from an interrupted request, counts as denial. Both create and
        // start are needed here because onResume may already have run while the source was still
        // null.
        if (grantedPermission.isNotEmpty() && grantedPermission[0] == PackageManager.PERMISSION_GRANTED) {
            createCameraSource()
            startCameraSource()

        } else {

            // Tapping OK ends the activity, since without the camera it has nothing to show.
            val listener = DialogInterface.OnClickListener { dialog, _ ->
                finish()
            }

            AlertDialog.Builder(this)
                .setTitle("FreeTime Camera")
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
                .show()
        }
    }

    private fun createCameraSource() {
        val facing = if (this.isFrontFacing) {
            CameraSource.CAMERA_FACING_FRONT
        } else {
            CameraSource.CAMERA_FACING_BACK
        }

        val applicationContext: Context = getApplicationContext()
        val detector = createFaceDetector(applicationContext, graphicOverlay, this.isFrontFacing)
        // The detector gets the same facing flag as the source. The builder asks for 25 fps with
        // autofocus.
        cameraSource = CameraSource.
            Builder(applicationContext, detector)
            .setFacing(facing)
            .setAutoFocusEnabled(true)
            .setRequestedFps(25.0f)
            .build()
    }

    /**
     * Starts or restarts the camera source, if it exists. If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    private fun startCameraSource() {
        try {
            // The preview starts the source and attaches the overlay; nothing happens while
            // cameraSource is null.
            cameraSource?.let { preview.start(it, graphicOverlay) }

        } catch (e: IOException) {
            Log.e(TAG, "Unable to start camera source.", e)
            // On IOException the source is released and set to null, so later start and capture
            // calls skip it until a new source is created.
            cameraSource?.release()
            cameraSource = null
        }
    }

    /**
     * Switches the current camera.
     */
    private fun switchCamera() {

        // The flag flips before rebuilding because createCameraSource reads it to choose both the
        // facing and the detector setup.
        this.isFrontFacing = !this.isFrontFacing

        // Clear the overlay in case we have any graphics on the screen.
        // This ensures no stale bitmaps on the screen when swapping cameras.
        graphicOverlay.clear()

        if (cameraSource != null) {
            // The old source is released before the new one is built for the other camera.
            cameraSource?.release()
            cameraSource = null
        }

        createCameraSource()
        startCameraSource()
    }

    /**
     * Takes a picture and sends it to PhotoGalleryHelper to process.
     */
    private fun capturePicture() {
        // No shutter callback is passed. The image bytes go to PhotoGalleryHelper together with
        // the facing flag, and nothing happens when no source exists.
        cameraSource?.takePicture(null, object : CameraSource.PictureCallback {
            override fun onPictureTaken(data: ByteArray) {
                PhotoGalleryHelper.addCapturedImageToPhotoGallery(applicationContext, preview, data, isFrontFacing)
            }
        })
    }
}
