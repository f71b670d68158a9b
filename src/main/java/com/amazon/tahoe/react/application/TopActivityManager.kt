/*
 * Runs the shared resume steps for any activity. Every activity is recorded in ActivityTracker and
 * triggers an active-feature ping. Only activities that implement Feature also go through the
 * protected-feature check and resume the React instance manager, plus its current React context if
 * one exists.
 */
package com.amazon.tahoe.react.application

import android.app.Activity

import com.amazon.tahoe.react.ActiveFeaturePingHandler
import com.amazon.tahoe.react.ActivityTracker
import com.amazon.tahoe.react.Feature
import com.amazon.tahoe.react.ProtectedFeatureManager

/**
 * TopActivityManager handles activities to run on onResume methods of activities
 */
class TopActivityManager(private val protectedFeatureManager: ProtectedFeatureManager, private val reactNativeHost: FreeTimeReactNativeHost, private val activeFeaturePingHandler: ActiveFeaturePingHandler) {

    fun onResume(activity: Activity) {
        ActivityTracker.onResume(activity)
        if (activity is Feature) {
            protectedFeatureManager.maySwitchToChildOnActivityResume(activity, activity.featureName)
            reactNativeHost.reactInstanceManager.onHostResume(activity)
            reactNativeHost.reactInstanceManager.currentReactContext?.onHostResume(activity)
        }
        activeFeaturePingHandler.emitActiveFeaturePingFromActivity(activity)
    }

}
