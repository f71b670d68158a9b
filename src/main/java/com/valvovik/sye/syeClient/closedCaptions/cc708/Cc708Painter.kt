package com.valvovik.sye.syeClient.closedCaptions.cc708

import android.view.View
import com.valvovik.sye.syeClient.closedCaptions.CaptionPainter

/**
 * Paints the text of CEA-708 windows at the standard pen size (a twentieth of the view's height).
 */
class Cc708Painter(view: View) : CaptionPainter(view) {
    override fun textSize(): Float = maxOf(view.height / 20f, 1f)
}
