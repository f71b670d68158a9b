package com.amazon.tahoe.react.network

import android.net.ConnectivityManager
import com.amazon.tahoe.react.ActivityTracker

/**
 * Monitors the health of the network when errors are reported, showing a no network dialog as needed.
 *
 * This will conditionally suppress error alerts based on feature, and only show an alert if
 * the device is not connected to a network. This feature depends on the {@link NoNetworkHandler},
 * which will either show an alert or navigate to the retry screen based on the parent mode state.
 */
class NetworkMonitor (
    private val connectivityManager: ConnectivityManager,
    private val noNetworkHandler: NoNetworkHandler) {
    /**
     * Whole seconds, not milliseconds. Zero lets the first error through.
     */
    private var lastErrorTime: Long = 0
    /**
     * Holds feature names, not activities. The set is replaced rather than mutated, so adding a
     * name twice has no effect.
     */
    private var disabledNotificationsFeatures: Set<String> = setOf()
    private var enabled = true

    fun enable() {
        enabled = true
    }

    fun disable() {
        enabled = false
    }

    /**
     * A strict error ignores per-feature suppression of network notifications. It is still
     * throttled and only handled when the device is in fact offline.
     */
    fun onStrictError() {
        if (enabled && throttle() && !isDeviceConnectedToNetwork()) {
            handleError()
        }
    }

    /**
     * Manually notify the network monitor that a network related error has occured.
     * The network error will either trigger an no network alert or navigate to the retry screen
     * depending on the parent mode state. This method has throttling.
     */
    fun onError() {
        // Short-circuit order matters. A feature that suppresses notifications never reaches
        // throttle(), so its errors do not restart the window.
        if (enabled && canShowNetworkNotifications() && throttle() && !isDeviceConnectedToNetwork()) {
            handleError()
        }
    }

    fun enableForActiveFeature() {
        // With no current feature name, both toggles do nothing.
        val activeFeature = ActivityTracker.getCurrentFeatureName() ?: return
        disabledNotificationsFeatures = disabledNotificationsFeatures - activeFeature
    }

    fun disableForActiveFeature() {
        val activeFeature = ActivityTracker.getCurrentFeatureName() ?: return
        disabledNotificationsFeatures = disabledNotificationsFeatures + activeFeature
    }

    private fun handleError() = noNetworkHandler.onNoNetwork()

    private fun canShowNetworkNotifications(): Boolean {
        // No current feature means nothing can be suppressed, so notifications are allowed.
        val activeFeature: String = ActivityTracker.getCurrentFeatureName() ?: return true
        return !disabledNotificationsFeatures.contains(activeFeature)
    }

    /**
     * Every call moves the window, even one that returns false. For example, errors at 100s and
     * 105s give 5, which is not greater than 5, so the second is dropped. An error at 106s instead
     * would be handled.
     */
    private fun throttle(): Boolean {
        val previousErrorTime = lastErrorTime
        lastErrorTime = System.currentTimeMillis() / 1000
        return lastErrorTime - previousErrorTime > THROTTLE_INTERVAL
    }

    private fun isDeviceConnectedToNetwork(): Boolean {
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork?.isConnected ?: false
    }

    /**
     * The next error passes the throttle at once.
     */
    fun resetThrottle() {
        lastErrorTime = 0
    }

    companion object {
        const val THROTTLE_INTERVAL = 5
    }
}
