package com.amazon.tahoe.react.debugpanel

import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager
import com.amazon.tahoe.react.ActivityTracker
import com.amazon.tahoe.react.application.FreeTimeApplication
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.devsupport.interfaces.DevOptionHandler

/**
 * Class that contains different debug helper functions
 */
class DebugPanelManager(private val reactContext: Context) {

    /**
     * Each of these flags holds its value only while this manager lives; nothing here persists it.
     */
    var shouldUseGammaStreamForKinesis = false
    var shouldUseGammaEndpointForParentDashboard = false
    var shouldUseStagingKeyForKIPTesting = false
    var shouldEnableAskToBuySimulation = false
    /**
     * Turning the switch off only stores false. Turning it on also clears the cached credentials
     * so the next fetch goes through the provider again.
     */
    var shouldFailToGetATZTokenSwitch: Boolean
        get() = shouldFailToGetATZToken
        set(isChecked) {
            shouldFailToGetATZToken = isChecked
            if (shouldFailToGetATZToken) {
                // this clears credentials so allows bad credentialsProvider to fail and get new
                val app = reactContext.applicationContext as FreeTimeApplication
                app.getKinesisRecorderManager()
                        .clearCachedAuthCredentialsAndIdentityId()
            }
        }
    private var shouldFailToGetATZToken: Boolean = false

    /**
     * Shows a "FreeTime Debug" in the default dev menu
     */
    fun devMenuSetup() {
        val app = reactContext.applicationContext as FreeTimeApplication
        val reactInstanceManager = app.reactNativeHost.reactInstanceManager
        val devSupportManager = reactInstanceManager.devSupportManager
        // The handler runs each time the entry is picked. If no activity is tracked at that
        // moment, the tap does nothing.
        devSupportManager.addCustomDevOption("FreeTime Debug", DevOptionHandler {
            val params = WritableNativeMap()
            params.putString("title", "FreeTime Debug")
            val activity = ActivityTracker.getCurrentActivity()
            if (activity != null) {
                app.getNavigationController().navigate(activity, "DebugPanel", params)
            }
        })
    }

    @SuppressWarnings("unused")
    fun uploadLogs() {
    }

    @SuppressWarnings("unused")
    fun deleteAllCookies() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
    }

    @SuppressWarnings("unused")
    fun setBundleUrl(bundleUrl: String) {
        val editor = getPreferences(reactContext).edit()
        editor.putString(BUNDLE_URL_KEY, bundleUrl)
        // commit writes to disk before returning, so the URL is persisted once this method
        // returns.
        editor.commit()
    }

    /**
     * Read from preferences on every access, never cached; null until a URL has been stored.
     */
    val bundleUrl: String?
        get() = getBundleUrlSync(reactContext)

    /**
     * The reader page address set on the debug panel, which the reader screen opens instead of its
     * own; null when none is set.
     */
    fun getWebReaderUrl(): String? = getPreferences(reactContext).getString(WEB_READER_URL_KEY, null)

    fun getSegmentID(isTestingEnv: Boolean): String {
        return if (isTestingEnv) {
            "<TEST_SEGMENT_ID>"
        } else {
            "<PRODUCTION_SEGMENT_ID>"
        }
    }

    companion object {

        private val BUNDLE_URL_KEY = "BUNDLE_URL"
        private val WEB_READER_URL_KEY = "WEB_READER_URL"

        private fun getPreferences(context: Context): SharedPreferences {
            // The instance setter and the static getter share this file name and key, so they must
            // change together.
            return context.getSharedPreferences("DEBUG_PREFERENCES", Context.MODE_PRIVATE)
        }

        fun getBundleUrlSync(context: Context): String? {
            val preferences = getPreferences(context)
            return preferences.getString(BUNDLE_URL_KEY, null)
        }
    }
}
