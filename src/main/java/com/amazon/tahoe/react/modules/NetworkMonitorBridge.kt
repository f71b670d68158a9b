/*
 * Passes JavaScript's network error reports, and its requests to enable, disable or reset
 * throttling, to the injected NetworkMonitor. Each bridge method forwards exactly one call and
 * returns nothing.
 */
package com.amazon.tahoe.react.modules

import com.amazon.tahoe.react.network.NetworkMonitor
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * The bridge which exposes network monitoring functionality to the JavaScript layer.
 */
class NetworkMonitorBridge(context: ReactApplicationContext, private val networkMonitor: NetworkMonitor) : ReactContextBaseJavaModule(context) {

    /**
     * This is a fixed string rather than the class name, so JavaScript looks the module up as
     * NetworkMonitor, not NetworkMonitorBridge.
     */
    override fun getName() = "NetworkMonitor"

    @ReactMethod
    fun onStrictError() {
        networkMonitor.onStrictError();
    }

    @ReactMethod
    fun onError() {
        networkMonitor.onError();
    }

    @ReactMethod
    fun enable() {
        networkMonitor.enable()
    }

    @ReactMethod
    fun disable() {
        networkMonitor.disable()
    }

    @ReactMethod
    fun enableForActiveFeature() {
        networkMonitor.enableForActiveFeature()
    }

    @ReactMethod
    fun disableForActiveFeature() {
        networkMonitor.disableForActiveFeature()
    }

    @ReactMethod
    fun resetThrottle() {
        networkMonitor.resetThrottle()
    }
}
