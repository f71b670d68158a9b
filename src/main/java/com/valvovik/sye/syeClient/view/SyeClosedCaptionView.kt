/*
 * View that draws closed captions over the video, using the 608 painter for NTSCC data and the 708
 * painter for DTVCC data. render stores the latest caption data and requests a redraw from any
 * thread, onDraw paints it on the UI thread, and clearText removes it. All three lock on the view,
 * so captions cannot be replaced in the middle of a draw.
 */
package com.valvovik.sye.syeClient.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.valvovik.sye.syeClient.closedCaptions.CCType
import com.valvovik.sye.syeClient.closedCaptions.CaptionData
import com.valvovik.sye.syeClient.closedCaptions.CaptionPainter
import com.valvovik.sye.syeClient.closedCaptions.CaptionView
import com.valvovik.sye.syeClient.closedCaptions.cc608.Cc608Painter
import com.valvovik.sye.syeClient.closedCaptions.cc708.Cc708Captions
import com.valvovik.sye.syeClient.closedCaptions.cc708.Cc708Painter

open class SyeClosedCaptionView : View, CaptionView {
    private val logTag = "SyeClosedCaptionView"
    private var captions: CaptionData? = null
    private var videoView: View? = null
    private lateinit var painter608: CaptionPainter
    private lateinit var painter708: CaptionPainter

    constructor(context: Context) : this(context, null) {
        initPainters(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPainters(context)
    }

    private fun initPainters(context: Context) {
        painter608 = Cc608Painter(this)
        painter708 = Cc708Painter(this)
        // A View with willNotDraw set skips onDraw; clearing the flag makes the captions actually
        // paint.
        setWillNotDraw(false)
    }

    @Synchronized
    fun clearText() {
        captions = null
        postInvalidate()
    }

     override fun onDraw(canvas: Canvas) {
        synchronized(this) {
            captions?.let { captions ->
                if (captions.getType() == CCType.NTSCC) {
                    for (token in captions.tokens) {
                     painter608.draw(token,canvas)
                    }

                } else if (captions.getType() == CCType.DTVCC && videoView != null) {
                    for(w: Cc708Captions.Cc708Window in (captions as Cc708Captions).windows){
                        // A 708 window is drawn only if its size equals the video view's, or if
                        // its width is 0. For example, a 1280x720 window over a 1280x720 video
                        // view is drawn, but over a 1920x1080 view it is skipped.
                        if (((w.height == videoView!!.height) && (w.width == videoView!!.width)) || (w.width == 0)) {
                            painter708.draw(w.display(), canvas)
                        }
                    }
                }

            }
        }
    }

    @Synchronized
    override fun render(syeCCObject: CaptionData) {
        // Other caption types are ignored, and the captions already on screen stay visible.
        if (syeCCObject.getType() == CCType.NTSCC || syeCCObject.getType() == CCType.DTVCC ) {
            this.captions = syeCCObject
            postInvalidate()
        }
    }

    /**
     * Sets the view whose width and height each 708 window is matched against in onDraw.
     */
    fun setVideoClientView(v: View) {
        videoView = v
    }
}
