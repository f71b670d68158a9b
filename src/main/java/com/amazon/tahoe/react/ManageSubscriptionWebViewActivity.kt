/*
 * Hosts a signed-in web page for managing the subscription and connects it to the app through a
 * JavaScript bridge. onCreate builds the web view, registers the bridge, sets it as content and
 * loads the endpoint with device info appended. The page then drives the activity only through the
 * bridge: it toggles the progress screen, and it ends the flow through callback. A success result
 * tells the React side to refresh subscription state before closing.
 */
package com.amazon.tahoe.react

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.view.Window
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.amazon.tahoe.react.application.FreeTimeApplication
import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.modules.FreeTimeDeviceInfo
import com.amazon.tahoe.react.utils.Pfm
import com.amazon.tahoe.react.utils.ReactEvent
import com.amazon.tahoe.react.utils.ReactEventEmitter
import com.amazon.tahoe.react.webview.AuthenticatedWebView
import com.amazon.tahoe.react.webview.UrlPfmManager

import org.json.JSONObject
import org.json.JSONTokener

/**
 * Webview Activity with javascript interface for KSM cross-compatibility
 */
class ManageSubscriptionWebViewActivity : Activity(), Feature {

    private lateinit var authWebView : AuthenticatedWebView
    private lateinit var emitter: ReactEventEmitter
    private val featureName = "ManageSubscription"
    override fun getFeatureName(): String = featureName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Remote inspection of web content is enabled only when the app is built with the
        // debuggable flag.
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        (application as FreeTimeApplication).run {
            // Both the web view and the event emitter come from the application, so they must
            // exist before the bridge or onSuccess can use them.
            authWebView = authenticatedWebViewFactory.getInstance(this@ManageSubscriptionWebViewActivity)
            emitter = reactEventEmitter
        }

        with(authWebView.settings) {
            useWideViewPort = true
            loadWithOverviewMode = true
        }

        // The bridge is registered before any page loads, so the page's script sees the interface
        // from its first run.
        authWebView.addJavascriptInterface(buildKsmInterface(), JAVASCRIPT_INTERFACE)

        // Android requires requestFeature before setContentView, so these two lines cannot swap.
        window.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(authWebView)

        val url = addQueryParams(buildEndpoint())
        Logger.info(TAG, "Loading $url")
        // The progress screen stays up until the page calls loading with something other than
        // "true".
        showLoading(true)
        authWebView.load(url)
    }

    /**
     * Builds the endpoint we'll use to navigate to the manage subscription webview.
     */
    private fun buildEndpoint(): String = UrlPfmManager.getUrlFromName("manageSubscription", Pfm.peek())

    /**
     * JavaScript interface through which the KSM page reports log messages, its loading state and its result.
     */
    private fun buildKsmInterface(): Any = object {
        @JavascriptInterface
        fun logE(message: String?) = Logger.error(TAG, "logE: $message")

        @JavascriptInterface
        fun logI(message: String?) = Logger.info(TAG, "logI: $message")

        @JavascriptInterface
        fun loading(isLoadingString: String?, message: String?) {
            // Only the exact string "true" shows progress; null or any other value closes it.
            showLoading(isLoadingString == "true")
            Logger.info(TAG, "loading called with values isLoadingString: $isLoadingString; message: $message")
        }

        @JavascriptInterface
        fun callback(data: String?) {
            Logger.debug(TAG, "Received callback with data: $data")
            val json = JSONObject(JSONTokener(data))
            // With no result key this yields "", which falls to the else branch and is only
            // logged, so the activity stays open.
            val result = json.optString(RESULT_KEY, "")

            when(result) {
                BACK, CANCEL -> finish()
                // Error results show a dialog but do not finish, so the user stays on the page.
                LOADING_ERROR, FATAL_ERROR, PARSE_ERROR -> {
                    val message = json.optString(MESSAGE_KEY, "")
                    val title = json.optString(TITLE_KEY, "")
                    onError(title, message)
                }
                SUCCESS -> onSuccess()
                else -> Logger.error(TAG, "Unknown Javascript jsCallback $result")
            }
        }
    }

    /**
     * Expression body: returns whatever the chosen ProgressActivity call returns.
     */
    private fun showLoading(isLoading: Boolean) = if (isLoading) ProgressActivity.show(this) else ProgressActivity.close()

    private fun onSuccess() {
        ProgressActivity.close()
        Logger.info(TAG, "Manage subscriptions successfully updated your subscription.")
        // The event carries no payload; the listener only learns that subscription state changed.
        emitter.emit(ReactEvent.REFRESH_SUBSCRIPTION_STATE, null)
        finish()
    }

    private fun onError(title: String, message: String) {
        ProgressActivity.close()
        // The dialog attaches to whichever activity ActivityTracker reports as current, on that
        // activity's UI thread, because bridge calls arrive off the main thread; with no current
        // activity no dialog appears.
        val currentActivity = ActivityTracker.getCurrentActivity()
        currentActivity?.runOnUiThread {
            val alert = AlertDialog.Builder(currentActivity)
            alert.setTitle(title)
            alert.setMessage(message)
            alert.setPositiveButton(R.string.ok) { _, _ -> }
            alert.show()
        }
    }

    private fun addQueryParams(url: String): String =
            Uri.parse(url).run {
                // buildUpon keeps the existing path and query, so deviceInfo is appended after any
                // parameters the endpoint already has, with its value encoded.
                val uriBuilder = buildUpon()
                uriBuilder.appendQueryParameter(MOBILE_DEVICE_INFO_KEY, FreeTimeDeviceInfo.getMobileDeviceInfoString())
                uriBuilder.build().toString()
            }

    companion object {
        /** Tag name of the current class */
        private const val TAG: String = "ManageSubscriptionWebViewActivity"

        private const val MOBILE_DEVICE_INFO_KEY: String = "deviceInfo"

        // Javascript bridge names & parameters
        private const val JAVASCRIPT_INTERFACE: String = "KsmJsInterface"
        private const val LOADING_ERROR: String = "LOADING_ERROR"
        private const val FATAL_ERROR: String = "FATAL_ERROR"
        private const val PARSE_ERROR: String = "PARSE_ERROR"
        private const val SUCCESS: String = "SUCCESS"
        private const val BACK: String = "BACK"
        private const val CANCEL: String = "CANCEL"
        private const val RESULT_KEY: String = "result"
        private const val TITLE_KEY: String = "title"
        private const val MESSAGE_KEY: String = "message"
    }
}
