package com.valvovik.sye.syeClient.closedCaptions.cc608

import android.view.View
import com.valvovik.sye.syeClient.closedCaptions.CaptionPainter

/**
 * Paints CEA-608 rows; the 608 screen has 15 rows, so a row is a fifteenth of the view's height.
 */
class Cc608Painter(view: View) : CaptionPainter(view) {
    override fun textSize(): Float = maxOf(view.height / 15f * 0.8f, 1f)
}
