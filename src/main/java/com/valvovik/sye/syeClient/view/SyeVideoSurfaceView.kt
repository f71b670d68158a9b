/*
 * A SurfaceView that serves as a VideoSurface: it sizes itself to fit the video's aspect ratio
 * inside the space its parent offers, and hands its Surface to a receiver once that Surface is
 * usable. New video sizes arrive through onVideoStreamSizeChanged and surface size changes through
 * the holder callback. Both post a redraw that invalidates and requests layout, which reruns
 * onMeasure. onMeasure stores the fitted size in resolution, which getResolution reports and
 * surfaceChanged compares against.
 */
package com.valvovik.sye.syeClient.view

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import com.valvovik.sye.syeClient.logging.Logger2
import com.valvovik.sye.syeClient.util.logging.LogCategory
import com.valvovik.sye.syeClient.video.listener.VideoStreamListener
import com.valvovik.sye.syeClient.video.surface.Resolution2
import com.valvovik.sye.syeClient.video.surface.Size2
import com.valvovik.sye.syeClient.video.surface.VideoSurface

class SyeVideoSurfaceView : SurfaceView, VideoSurface {
    private val tag = SyeVideoSurfaceView::class.java.name
    private val logger = Logger2.getLogger(tag, LogCategory.Video)
    private var newRendererMode = true
    private var listener: VideoStreamListener? = null

    /**
     * The current video resolution.
     */
    private val videoSize = Size2()

    /**
     * The current size of the surface containing the video.
     */
    private val surfaceSize = Size2()


    /**
     * The resolution reported with @see getResolution.
     */
    private val resolution = Size2()

    constructor(context: Context) : super(context) {
        initSurfaceCallback()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initSurfaceCallback()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initSurfaceCallback()
    }

    private fun initSurfaceCallback() {
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // Compares against the last measured size, not surfaceSize, so only a surface size
                // that differs from the fitted layout schedules another redraw.
                if (!resolution.matches(width, height)) {
                    logger.log(tag, "surfaceChanged $width" + "x" + height +
                            " need update was=" + resolution.width() + "x" + resolution.height())
                    surfaceSize.set(width, height)
                    scheduleRedraw()
                } else {
                    logger.log(tag, "surfaceChanged no update $width" + "x" + height)
                }
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {}
            override fun surfaceCreated(holder: SurfaceHolder) {
                val width = this@SyeVideoSurfaceView.width
                val height = this@SyeVideoSurfaceView.height
                logger.log(tag, "surfaceCreated $width" + "x" + height)
                // SurfaceView turns drawing off by default; this lets invalidate() lead to drawing
                // of this view.
                setWillNotDraw(false)
                surfaceSize.set(width, height)
                // Seeding resolution with the view size means a following surfaceChanged reporting
                // that same size is logged as needing no update.
                resolution.set(width, height)
            }
        })
    }

    /**
     * Schedule a redraw of the view with the current resolution/size.
     */
    private fun scheduleRedraw() {
        // handler is null while the view is not attached, in which case the redraw is skipped.
        // Otherwise the posted requestLayout leads to a new onMeasure pass.
        handler?.post(object : Runnable {
            override fun run() {
                invalidate()
                requestLayout()
            }
        })
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = MeasureSpec.getSize(heightMeasureSpec)

        // Guard against a zero video size.
        val vidWidth = if (videoSize.width().equals(0)) 1 else videoSize.width()
        // Replacing zero with 1 avoids a division by zero below; with no video size yet, both
        // become 1 and the aspect ratio is 1.
        val vidHeight = if (videoSize.height().equals(0)) 1 else videoSize.height()
        val videoAspect = vidWidth.toDouble() / vidHeight
        // Example: video 1920x1080 gives an aspect of about 1.778. With 1000x1000 available this
        // is 562, and since 1000 > 562 the result is 1000x562. With 2000x500 available it is 1125,
        // so the else branch gives about 888x500.
        val availableHeightToResolution = (availableWidth / videoAspect).toInt()
        var desiredHeight: Int
        var desiredWidth: Int
        if (availableHeight > availableHeightToResolution) {
            // X will be max
            desiredHeight = availableHeightToResolution
            desiredWidth = availableWidth
        } else {
            // Y will be max
            desiredWidth = (availableHeight * videoAspect).toInt()
            desiredHeight = availableHeight
        }
        val wSpec = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY)
        val hSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY)
        // The fitted size is recorded here so getResolution and surfaceChanged see what layout
        // actually chose.
        resolution.set(desiredWidth, desiredHeight)
        // Measuring again with EXACTLY specs replaces the dimensions set by the first super call
        // with the fitted size.
        super.onMeasure(wSpec, hSpec)
    }

    override fun onVideoStreamSizeChanged(width: Int, height: Int) {
        logger.log(tag, "onVideoStreamSizeChanged = " + width + "x" + height)
        videoSize.set(width, height)
        scheduleRedraw()
    }

    override fun addListener(listener: VideoStreamListener) {
        // Only one listener is held; adding another replaces the previous one.
        this.listener = listener
    }

    override fun removeListener() {
        listener = null
    }

    override fun getListener(): VideoStreamListener? {
        return listener
    }

    override fun isNewRendererMode(): Boolean {
        logger.log(tag, "isNewRendererMode = $newRendererMode")
        return newRendererMode
    }

    override fun getResolution(): Resolution2 {
        return Size2(resolution)
    }

    override fun resetSurfaceReceiver() {}

    override fun getContainingView(): View {
        return this
    }

    override fun getAvailableSurface(surfaceReceiver: VideoSurface.SurfaceReceiver) {
        val holder = holder
        val surface = holder.surface
        // A valid surface is handed over at once; otherwise delivery waits for the holder's
        // surfaceCreated.
        if (surface != null && surface.isValid()) {
            logger.log(tag, "getAvailable surface ok")
            surfaceReceiver.onSurfaceAvailable(surface)
            return
        }
        logger.log(tag, "getAvailable surface first returns " + (if (surface != null) surface.isValid() else "null"))
        // The surface is not ready yet; hand it over once it has been created.
        holder.addCallback(object : SurfaceHolder.Callback {
            // This callback stays registered, so it also delivers the surface on every later
            // surfaceCreated.
            override fun surfaceCreated(holder: SurfaceHolder) {
                logger.log(tag, "getAvailable surface async ok")
                surfaceReceiver.onSurfaceAvailable(holder.surface)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) {}
        })
    }

    fun setUseNewRenderer(enabled: Boolean) {
        // Only changes the flag that isNewRendererMode reports; it starts as true.
        newRendererMode = enabled
    }
}
