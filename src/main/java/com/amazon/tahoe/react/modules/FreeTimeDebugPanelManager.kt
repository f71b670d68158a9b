/*
 * Passes debugging actions from JavaScript to DebugPanelManager. Setup, the getters and the flag
 * setters settle a promise, which lets JS await each one; uploadLogs, deleteAllCookies and
 * setBundleUrl take no promise, so JS gets no completion signal or error from them. The companion
 * exposes the bundle URL to native code that has only a Context.
 */
package com.amazon.tahoe.react.modules

import android.content.Context
import com.amazon.tahoe.react.debugpanel.DebugPanelManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * ReactNative module that performs useful debugging actions.
 */
class FreeTimeDebugPanelManager(
    context: ReactApplicationContext,
    private val debugPanelManager: DebugPanelManager
) : ReactContextBaseJavaModule(context) {

    override fun getName(): String {
        return this.javaClass.simpleName
    }

    @ReactMethod
    fun setup(promise: Promise) {
        debugPanelManager.devMenuSetup()
        // Resolving with null only signals to JS that devMenuSetup has returned.
        promise.resolve(null)
    }

    @ReactMethod
    fun uploadLogs() {
        debugPanelManager.uploadLogs()
    }

    @ReactMethod
    fun deleteAllCookies() {
        debugPanelManager.deleteAllCookies()
    }

    @ReactMethod
    fun setBundleUrl(bundleUrl: String) {
        debugPanelManager.setBundleUrl(bundleUrl)
    }

    @ReactMethod
    fun getBundleUrl(promise: Promise) {
        promise.resolve(debugPanelManager.bundleUrl)
    }

    @ReactMethod
    fun setShouldFailToGetATZTokenSwitch(value: Boolean, promise: Promise) {
        // Each setter below only assigns a flag on DebugPanelManager; what the flag changes
        // depends on the code that reads it.
        debugPanelManager.shouldFailToGetATZTokenSwitch = value
        promise.resolve(null)
    }

    @ReactMethod
    fun setShouldEnableAskToBuySimulation(value: Boolean, promise: Promise) {
        debugPanelManager.shouldEnableAskToBuySimulation = value
        promise.resolve(null)
    }

    @ReactMethod
    fun setShouldUseGammaStreamForKinesis(value: Boolean, promise: Promise) {
        debugPanelManager.shouldUseGammaStreamForKinesis = value
        promise.resolve(null)
    }

    @ReactMethod
    fun setShouldUseGammaEndpointForParentDashboard(value: Boolean, promise: Promise) {
        debugPanelManager.shouldUseGammaEndpointForParentDashboard = value
        promise.resolve(null)
    }

    @ReactMethod
    fun setShouldUseStagingKeyForKIPTesting(value: Boolean, promise: Promise) {
        debugPanelManager.shouldUseStagingKeyForKIPTesting = value
        promise.resolve(null)
    }

    @ReactMethod
    fun getSegmentID(value: Boolean, promise: Promise) {
        // The boolean argument is passed straight to getSegmentID, and whatever it returns is
        // resolved.
        promise.resolve(debugPanelManager.getSegmentID(value))
    }

    /**
     * getBundleUrlSync needs only a Context, so native code can read the URL without going through
     * the bridge or creating a module instance.
     */
    companion object {

        /**
         * Returns the debug bundle URL synchronously.
         */
        fun getBundleUrlSync(context: Context) = DebugPanelManager.getBundleUrlSync(context)
    }
}
