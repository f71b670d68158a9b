/*
 * Starts and stops lock task mode on the activity that ActivityTracker last recorded as resumed,
 * and does nothing when that activity is gone. Each change runs on that activity's UI thread and
 * is followed by a GUIDED_ACCESS_STATUS_CHANGED event whose value is read back from
 * ActivityManager.
 */
package com.amazon.tahoe.react

import android.app.ActivityManager
import android.content.Context
import com.amazon.tahoe.react.utils.ReactEvent
import com.amazon.tahoe.react.utils.ReactEventEmitter

/**
 * Pins the app's screen (lock task mode) so a child cannot leave it, and tells React when the
 * pinning changes.
 */
class ScreenPinningManager(private val context: Context, private val reactEventEmitter: ReactEventEmitter) {

    fun lock() {
        // The activity is weakly held, so this returns silently once it has been collected.
        val activity = ActivityTracker.getCurrentActivity() ?: return
        activity.runOnUiThread {
            activity.startLockTask()
            reactEventEmitter.emit(ReactEvent.GUIDED_ACCESS_STATUS_CHANGED, isLocked())
        }
    }

    fun unlock() {
        val activity = ActivityTracker.getCurrentActivity() ?: return
        activity.runOnUiThread {
            activity.stopLockTask()
            reactEventEmitter.emit(ReactEvent.GUIDED_ACCESS_STATUS_CHANGED, isLocked())
        }
    }

    fun isLocked(): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Any state other than NONE, whether pinned or fully locked, counts as locked.
        return activityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }
}
