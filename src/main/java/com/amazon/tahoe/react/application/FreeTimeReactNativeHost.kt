package com.amazon.tahoe.react.application

import android.app.Application
import com.amazon.amazonbundlestoreandroid.AmazonBundleStore
import com.amazon.tahoe.react.BuildConfig
import com.amazon.tahoe.react.debugpanel.DebugPanelManager
import com.amazon.tahoe.react.log.Logger
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import java.io.File

/**
 * The app's React host. The JS bundle is the one the bundle store serves, unless the debug panel
 * names a bundle URL: that bundle is downloaded and used instead.
 */
class FreeTimeReactNativeHost(private val application: Application) : ReactNativeHost(application) {

    override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG

    override fun getPackages(): List<ReactPackage> = listOf(FreeTimeReactPackage())

    override fun getJSBundleFile(): String? {
        val debugBundleUrl = DebugPanelManager.getBundleUrlSync(application)
        if (debugBundleUrl != null) {
            val debugBundle = File(application.filesDir, DEBUG_BUNDLE_FILE)
            try {
                DownloadTask().execute(debugBundleUrl, debugBundle.absolutePath).get()
                return debugBundle.absolutePath
            } catch (e: Exception) {
                Logger.error(TAG, "Could not load the debug bundle from $debugBundleUrl", e)
            }
        }
        return AmazonBundleStore.getJSBundleFile()
    }

    companion object {
        private const val TAG = "FreeTimeReactNativeHost"
        private const val DEBUG_BUNDLE_FILE = "debug.android.bundle"
    }
}
