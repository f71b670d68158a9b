package com.amazon.tahoe.react.webview

import android.view.MotionEvent
import android.view.View

/**
 * Implementations may move, re-pivot and rescale the given view while handling an event.
 */
interface OnTouchEventOverride {
    /**
     * Returns true if the event was consumed
     */
    fun onTouchEvent(view : View, event : MotionEvent?) : Boolean
}
