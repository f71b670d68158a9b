/*
 * Hosts an authenticated web view that loads the one-click page, with device info added as a query
 * parameter, and listens for results that the page posts through a JavaScript bridge. onCreate
 * gets the event emitter and web view from the application, registers the bridge object, and then
 * loads the URL. The bridge's callback parses a JSON result. It either emits a setup-complete
 * event and finishes, or logs the failure and shows an error dialog on the current activity.
 */
package com.amazon.tahoe.react

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Window
import android.webkit.JavascriptInterface

import com.amazon.tahoe.react.application.FreeTimeApplication
import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.modules.FreeTimeDeviceInfo
import com.amazon.tahoe.react.utils.Pfm
import com.amazon.tahoe.react.utils.ReactEvent
import com.amazon.tahoe.react.utils.ReactEventEmitter
import com.amazon.tahoe.react.webview.AuthenticatedWebView
import com.amazon.tahoe.react.webview.UrlPfmManager

import android.app.AlertDialog
import org.json.JSONObject
import org.json.JSONTokener

/**
 *  Activity for loading the one-click web page and notifying native app if the one-click payment
 *  setup succeeded.
 */
class OneClickWebViewActivity : Activity(), Feature {

    companion object {
        private const val TAG = "OneClickWebViewActivity"
        private const val MOBILE_DEVICE_INFO_KEY = "deviceInfo"
        private const val JAVASCRIPT_INTERFACE = "KsmJsInterface"
        private const val LOADING_ERROR = "LOADING_ERROR"
        private const val FATAL_ERROR = "FATAL_ERROR"
        private const val SUCCESS = "SUCCESS"
        private const val RESULT_KEY = "result"
        private const val DEBUG_MESSAGE_KEY = "debugMessage"
        private const val TITLE_KEY = "title"
        private const val MESSAGE_KEY = "message"
    }

    override fun getFeatureName() = "OneClick"

    private lateinit var emitter: ReactEventEmitter
    private lateinit var authWebView: AuthenticatedWebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val application = application as FreeTimeApplication
        emitter = application.reactEventEmitter
        authWebView = application.authenticatedWebViewFactory.getInstance(this).apply {
            setBackgroundColor(Color.WHITE)
        }

        // This must run before setContentView below, because Android rejects window feature
        // requests once content has been added.
        with(window) {
            // Hide the title bar.
            requestFeature(Window.FEATURE_NO_TITLE)
        }

        setContentView(authWebView)

        // The bridge is registered before the page is loaded, so that scripts on the page can
        // reach it under this name.
        authWebView.addJavascriptInterface(buildKsmInterface(), JAVASCRIPT_INTERFACE)

        val url = addQueryParams(buildEndpoint())

        Logger.info(TAG, "Loading $url")

        authWebView.load(url)
    }

    private fun buildEndpoint() =
            with(UrlPfmManager) {
                getUrlFromName("oneClick", Pfm.peek())
            }

    private fun buildKsmInterface() = object {
        @JavascriptInterface
        fun logE(message: String) {
            Logger.error(TAG, "logE: $message")
        }

        @JavascriptInterface
        fun logI(message: String) {
            Logger.info(TAG, "logI: $message")
        }

        @JavascriptInterface
        fun callback(data: String) {
            Logger.info(TAG, "Received $data")

            // The data must be a JSON object with a string "result"; malformed data or a missing
            // key makes this throw JSONException.
            val json = JSONObject(JSONTokener(data))
            val result = json.getString(RESULT_KEY)

            // For example, {"result":"SUCCESS"} emits the event and finishes, "LOADING_ERROR" or
            // "FATAL_ERROR" logs the details and shows the dialog, and any other value also shows
            // the dialog.
            when (result) {
                LOADING_ERROR, FATAL_ERROR ->
                    onError(json)
                SUCCESS ->
                    onSuccess()
                else -> {
                    Logger.error(TAG, "Unknown Javascript jsCallback $result")

                    showAlertDialog()
                }
            }
        }
    }

    private fun onError(response: JSONObject) {
        val result = response.getString(RESULT_KEY)
        // optString tolerates absent optional fields, so the log line still forms when the page
        // sends only a result.
        val debugMessage = response.optString(DEBUG_MESSAGE_KEY)
        val title = response.optString(TITLE_KEY)
        val message = response.optString(MESSAGE_KEY)

        Logger.error(TAG,
                "$result with title: $title, message $message, debugMessage $debugMessage")

        showAlertDialog()
    }

    private fun showAlertDialog() {
        // The dialog is attached to whichever activity the tracker reports as current; if there is
        // none, nothing is shown beyond the earlier log.
        val activity = ActivityTracker.getCurrentActivity() ?: return

        // Bridge callbacks arrive off the UI thread, so the dialog has to be built and shown on
        // it.
        activity.runOnUiThread {
            with(AlertDialog.Builder(activity)) {
                setTitle(R.string.payment_error_title)
                setMessage(R.string.payment_error_text)
                setPositiveButton(R.string.ok) { _, _ -> }
                show()
            }
        }
    }

    private fun onSuccess() {
        Logger.info(TAG, "One click settings setup done successfully.")

        // The event is emitted before finish() so that listeners learn of completion before this
        // screen goes away.
        emitter.emit(ReactEvent.ONE_CLICK_SETUP_COMPLETE, null)

        finish()
    }

    /**
     * Existing query parameters are kept, and deviceInfo is appended with its value URL-encoded by
     * appendQueryParameter.
     */
    private fun addQueryParams(url: String): String =
            with(Uri.parse(url).buildUpon()) {
                appendQueryParameter(MOBILE_DEVICE_INFO_KEY,
                        FreeTimeDeviceInfo.getMobileDeviceInfoString())

                build().toString()
            }
}
