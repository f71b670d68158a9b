package com.amazon.avod.playback.smoothstream.diagnostics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.google.common.annotations.VisibleForTesting
import com.google.common.base.Preconditions

/**
 * Used to draw the CDN module of the developer diagnostics
 */
class CdnGraphView @VisibleForTesting constructor(context: Context,
                                                  private val mCdnPlotter: CdnGraphPlotter
): ImageView(context), DiagnosticUpdateListener {
    constructor(context: Context): this(context, CdnGraphPlotter())

    companion object {
        // 99% of the screen height
        private const val CDN_PLOT_Y_ORIGIN_FACTOR = 0.99f

        private const val CDN_PLOT_RIGHT_MARGIN = 50f

        // A CDN plot's x axis to screen width ratio.
        private const val CDN_PLOT_WIDTH_RATIO = 0.35f

        // A CDN plot's y axis to screen height ratio.
        private const val CDN_PLOT_HEIGHT_RATIO = 0.35f
    }

    // Used by the UI to draw out the CDN plot
    private lateinit var mCanvas: Canvas

    /**
     * Initializes the base canvas for drawing out the CDN plot.
     */
    fun init(screenWidth: Int, screenHeight: Int) {
        // Hides any source image so only the background bitmap, which holds the plot, is visible.
        imageAlpha = 0
        // The plot sits bottom-right. For a 1920x1080 screen it starts at (1198, 1069.2) and ends
        // at (1870, 691.2): y grows downward, so the end point is the top-right corner.
        val startingPoint = PointF(screenWidth - CDN_PLOT_RIGHT_MARGIN - screenWidth * CDN_PLOT_WIDTH_RATIO, screenHeight * CDN_PLOT_Y_ORIGIN_FACTOR)
        val endingPoint = PointF(screenWidth - CDN_PLOT_RIGHT_MARGIN, screenHeight * CDN_PLOT_Y_ORIGIN_FACTOR - screenHeight * CDN_PLOT_HEIGHT_RATIO)

        mCdnPlotter.init(startingPoint, endingPoint, false)
        val bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888)
        // Without density, the bitmap is drawn unscaled, so plot coordinates match screen pixels.
        bitmap.density = Bitmap.DENSITY_NONE
        mCanvas = Canvas(bitmap)
        background = BitmapDrawable(resources, bitmap)
    }

    override fun diagnosticDataUpdated(collector: DiagnosticDataCollector) {
        Preconditions.checkNotNull(collector, "collector")

        // init must run first, or mCanvas is uninitialized and this throws.
        synchronized (mCanvas) {
            draw(mCanvas, collector)
            invalidate()
        }
    }

    /**
     * Responsible for drawing the plot into the canvas.
     */
    private fun draw(canvas: Canvas, collector: DiagnosticDataCollector) {
        // Clears the previous frame so plots do not pile up across updates.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        mCdnPlotter.draw(canvas, collector)
    }
}
