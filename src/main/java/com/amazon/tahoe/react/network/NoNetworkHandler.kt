package com.amazon.tahoe.react.network

import com.amazon.tahoe.react.ActivityTracker
import com.amazon.tahoe.react.NavigationController
import com.amazon.tahoe.react.NoNetworkDialogFragment
import com.amazon.tahoe.react.auth.AmazonAccountManager
import com.facebook.react.bridge.WritableNativeMap

/**
 * Handles network failures in the app. The handler will either show an alert or navigate to
 * the retry screen based on whether or not the user is in parent mode.
 */
class NoNetworkHandler(private val amazonAccountManager: AmazonAccountManager,
        private val navigationController: NavigationController) {

    /**
     * Either path does nothing if no activity is currently tracked.
     */
    fun onNoNetwork() {
        if (amazonAccountManager.isInParentMode) {
            showNoNetworkAlert()
        } else {
            navigateToOfflineRetryFeature()
        }
    }

    private fun navigateToOfflineRetryFeature() {
        val currentActivity = ActivityTracker.getCurrentActivity() ?: return
        val featureParam = WritableNativeMap().apply {
            putBoolean("hideNavigationBar", true)
        }
        navigationController.navigate(currentActivity, "OfflineRetry", featureParam)
    }

    private fun showNoNetworkAlert() {
        val currentActivity = ActivityTracker.getCurrentActivity() ?: return
        // The handler may be called from whatever thread reported the error, but showing the
        // dialog must happen on the UI thread.
        currentActivity.runOnUiThread {
            NoNetworkDialogFragment.newInstance().apply {
                // Back presses and outside touches cannot dismiss the alert.
                setCancelable(false)
                show(currentActivity.fragmentManager, "fragment_alert")
            }
        }
    }
}
