package com.amazon.tahoe.react.webview

import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * The touch event logic that drives the pinch-n-zoom.
 * Similar to the PhotoView gesture detector, this implementation captures MotionEvents
 * and does the necessary updates on the view (translation, pivot coordinates and scale).
 */
class PinchNZoomGestureHandler : OnTouchEventOverride {
    private var zoomMode = false
    private var scaleFactor = 1.0f
    private var touchStartX = 0.0f
    private var touchStartY = 0.0f
    private var filteredScaleFactor : LowPassFilter = LowPassFilter(0.5f, 1.0f)
    private var filteredTranslateX : LowPassFilter = LowPassFilter(0.5f, 0.0f)
    private var filteredTranslateY : LowPassFilter = LowPassFilter(0.5f, 0.0f)
    private var lastTouchUp : Long = 0

    override fun onTouchEvent(view: View, event: MotionEvent?): Boolean {
        // Zoom state is re-read from the view's scale on every event, so an outside scale change
        // also counts.
        zoomMode = view.scaleX > 1.0f
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                // From a single pointer moving on the screen to the two fingers pinch
                // gesture, save the current translation so it's not affected by the pivots.
                // i.e. store the translation in screen coordinates. Instead, on move events
                // transform the deltas with of the touch motion with the zoom level to obtain the
                // offset, and apply that. This allows smooth transition between gestures without
                // needing to reconcile the offset coordinates.
                val originalPivotX = view.pivotX
                val originalPivotY = view.pivotY
                // The pivot moves to the touch point so the next pinch scales around the finger.
                view.pivotX = event.x
                view.pivotY = event.y
                // Moving the pivot of a scaled view shifts its drawn content, so x and y absorb
                // the shift to keep it in place. At scale 2, a pivot moving from 100 to 150 adds
                // 50 to x.
                view.x += (view.pivotX - originalPivotX) * (view.scaleX - 1.0f)
                view.y += (view.pivotY - originalPivotY) * (view.scaleY - 1.0f)
                // This is the offset from finger to view origin in raw screen coordinates, so a
                // move sets the position to this offset plus the new rawX.
                touchStartX = view.x - event.rawX
                touchStartY = view.y - event.rawY

                // Reset the translation LPFilters before the animation resumes to avoid transient jerkiness.
                // Essentially the filters correct for the finger data quantization noise.
                // i.e., the finger events are sampled at a lower rate than the display events
                // resulting in commanding the same lastest (raw_x + offset) pixel value even
                // if the display refreshes. This causes jerky motion, but a low pass filter of the
                // finger signal helps smooth the motion and avoid discudial lag.
                filteredTranslateX = LowPassFilter(0.5f, view.x)
                filteredTranslateY = LowPassFilter(0.5f, view.y)
            }
            MotionEvent.ACTION_MOVE -> {
                // Panning only happens while zoomed; at scale 1 moves fall through to the page.
                if (zoomMode) {
                    view.x = filteredTranslateX.filter(touchStartX + event.rawX)
                    view.y = filteredTranslateY.filter(touchStartY + event.rawY)
                }
            }
            MotionEvent.ACTION_UP -> {
                val now = event.eventTime
                // Two consecutive ups within 300 ms count as a double tap. lastTouchUp starts at
                // 0, so the first up never qualifies.
                val delta = now - lastTouchUp
                lastTouchUp = now
                if (zoomMode && (delta) < DOUBLE_TAP_THRESHOLD_IN_MS) {
                    exitZoomMode(view)
                }
            }
            else -> {
                // Do nothing
            }
        }

        // Similar to PhotoView, once both fingers have been seen once, the data is available
        // in the history for the scale factor calculations.
        if (event != null && event.pointerCount == 2 && event.historySize > 0) {
            // Calculate the scale factor based on histories (x0, y0, x1, y1) to current
            // (x0', y0', x1', y1') finger positions with these equations:
            // h = sqrt((x1-x0)^2 + (y1-y0)^2)
            // d = sqrt((x1'-x0')^2 + (y1'-y0')^2)
            // scaleFactor *= d / h

            val hdx = abs(event.getHistoricalX(1, 0) - event.getHistoricalX(0, 0))
            val hdy = abs(event.getHistoricalY(1, 0) - event.getHistoricalY(0, 0))
            val h = hdx * hdx + hdy * hdy

            // h and d are squared spans, so d / h is the square of the span ratio: fingers moving
            // from 100 px to 110 px apart give 1.21.
            val dx = abs(event.getX(1) - event.getX(0))
            val dy = abs(event.getY(1) - event.getY(0))
            val d = dx * dx + dy * dy

            // The filtered ratio compounds into the running scale; its filter starts at 1, the
            // neutral ratio.
            scaleFactor *= filteredScaleFactor.filter(d / h)
            // The scale stays within 1 to 3, so pinching in past unity lands on exactly 1.0 and
            // leaves zoom.
            scaleFactor = Math.max(1.0f, Math.min(scaleFactor, 3.0f))

            // Exit zoom mode if scaleFactor is back to unity
            if (scaleFactor == 1.0f) {
                exitZoomMode(view)
            } else {
                view.scaleX = scaleFactor
                view.scaleY = scaleFactor
            }
        }

        // If zoom mode is entered through previous touch steps, then consume the event to avoid
        // interactions like scrolling the page.
        return zoomMode || event?.pointerCount == 2
    }

    /**
     * Resets the scale state and animates the view back to x, y 0 and scale 1. The translation
     * filters are rebuilt on the next ACTION_DOWN.
     */
    private fun exitZoomMode(view: View) {
        zoomMode = false
        scaleFactor = 1.0f
        filteredScaleFactor = LowPassFilter(0.5f, 1.0f)

        // Restore the subject's scale and and position.
        view.animate()
                .x(0.0f)
                .y(0.0f)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(ZOOM_OUT_ANIMATION_SPEED_IN_MS)
                .start()
    }

    companion object {
        private val DOUBLE_TAP_THRESHOLD_IN_MS = 300.toLong()
        private val ZOOM_OUT_ANIMATION_SPEED_IN_MS = 200.toLong()
    }
}
