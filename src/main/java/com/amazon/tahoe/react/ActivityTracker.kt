package com.amazon.tahoe.react

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Keeps the activity resumed last and the feature it shows. The last feature name stays when a
 * non-feature activity comes up, so a resuming screen can tell which feature was shown before it.
 */
object ActivityTracker {
    private var currentActivityRef = WeakReference<Activity>(null)
    private var currentFeature: String? = null
    private var lastFeature: String? = null

    @Synchronized
    fun onResume(activity: Activity) {
        currentActivityRef = WeakReference(activity)
        currentFeature = (activity as? Feature)?.featureName
        if (currentFeature != null) {
            lastFeature = currentFeature
        }
    }

    @Synchronized
    fun getCurrentActivity(): Activity? = currentActivityRef.get()

    @Synchronized
    fun getCurrentFeatureName(): String? = if (currentActivityRef.get() != null) currentFeature else null

    @Synchronized
    fun getLastFeatureName(): String? = lastFeature
}
