package com.valvovik.sye.syeClient.closedCaptions

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/**
 * Draws caption text onto a view's canvas, one row under the other from the bottom of the view.
 * Each draw call onto the same canvas puts its rows above the previous ones; the rows of one text,
 * separated by line breaks, keep their order.
 */
abstract class CaptionPainter(protected val view: View) {
    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private var rowsDrawn = 0
    private var lastCanvas: Canvas? = null

    fun draw(text: String, canvas: Canvas) {
        if (lastCanvas !== canvas || rowsDrawn == 0) {
            lastCanvas = canvas
            rowsDrawn = 0
        }
        paint.textSize = textSize()
        // drawText paints a single line, so a text's rows are drawn one by one, its last row lowest.
        for (row in text.split('\n').asReversed()) {
            val y = view.height - view.height / 10f - rowsDrawn * paint.textSize * 1.2f
            canvas.drawText(row, view.width / 10f, y, paint)
            rowsDrawn++
        }
    }

    protected abstract fun textSize(): Float
}
