/*
 * Shows a full-screen web view with a feedback survey for the current marketplace, taking its
 * collaborators from the application object in onCreate. Setup runs in order: connectivity check,
 * window and layout, cookie reset, web view client and page load, then a request for the log
 * recorder to write its log. The client records each link navigation's target URL in
 * currentUrlString, which both onPageStarted and onBackPressed read to tell whether the thank-you
 * page is showing. Once it is, the dtsSessionId query parameter of the starting page is passed to
 * the log uploader.
 */
package com.amazon.tahoe.react.feedback

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.view.Window
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.amazon.identity.auth.device.api.MAPAndroidWebViewClient
import com.amazon.tahoe.react.Feature
import com.amazon.tahoe.react.R
import com.amazon.tahoe.react.application.FreeTimeApplication
import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.network.Connectivity
import com.amazon.tahoe.react.network.NetworkMonitor
import com.amazon.tahoe.react.utils.Pfm

class FeedbackWebViewActivity : Activity(), Feature {
    companion object {
        const val TAG = "FeedbackWebViewActivity"
        const val THANK_YOU_SEGMENT = "thankyou"
        const val FEEDBACK_PATH = "/csad/workflow/99daf46e"

        val PROD_ENDPOINTS = mapOf(
            Pfm.US to "https://digprjsurvey.amazon.com",
            Pfm.UK to "https://digprjsurvey.amazon.co.uk",
            Pfm.DE to "https://digprjsurvey.amazon.co.uk"
        )
    }

    /**
     * Looked up once when the activity is constructed; null when Pfm.peek() returns a marketplace
     * missing from PROD_ENDPOINTS.
     */
    private val baseUrl: String? = PROD_ENDPOINTS[Pfm.peek()]

    private lateinit var cantileverCookiesProvider: CantileverCookiesProvider
    private lateinit var feedbackLogRecorder: FeedbackLogRecorder
    private lateinit var logUploader: FeedbackLogUploader
    private lateinit var networkMonitor: NetworkMonitor
    private lateinit var webview: WebView
    /**
     * Set only by shouldOverrideUrlLoading, so it stays null for the first page loaded through
     * loadUrl.
     */
    private var currentUrlString: String? = null

    override fun getFeatureName(): String = "Feedback"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val application = application as FreeTimeApplication
        cantileverCookiesProvider = application.cantileverCookiesProvider
        feedbackLogRecorder = application.feedbackLogRecorder
        logUploader = application.feedbackLogUploader
        networkMonitor = application.networkMonitor

        // Only reports a strict error to the network monitor when offline; setup continues either
        // way.
        handleNoNetworkError()

        // requestFeature must precede setContentView, because Android rejects window features
        // requested after content is added.
        window.requestFeature(Window.FEATURE_NO_TITLE)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        setContentView(R.layout.webview_activity)
        val titleView = findViewById<TextView>(R.id.webview_title)!!
        titleView.text = getString(R.string.feedback_title)
        webview = findViewById(R.id.webView)!!
        // Runs before setupWebview issues the first load, so the cookie reset is already in
        // progress when the survey is requested.
        setCantileverCookies()

        setupWebview()

        feedbackLogRecorder.writeLog()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebview() {
        webview.settings.javaScriptEnabled = true
        webview.webChromeClient = WebChromeClient()
        webview.webViewClient = object : MAPAndroidWebViewClient(this) {
            override fun shouldOverrideUrlLoading(webView: WebView?, request: WebResourceRequest?): Boolean {
                // A null request yields the string "null", whose last path segment is not a
                // thank-you segment.
                currentUrlString = request?.url.toString()
                handleNoNetworkError()
                return super.shouldOverrideUrlLoading(webView, request)
            }

            override fun onPageStarted(webView: WebView?, rawUrl: String?, favicon: Bitmap?) {
                Logger.info(TAG, "onPageStarted for $rawUrl")
                super.onPageStarted(webView, rawUrl, favicon)

                val parsedUrl = Uri.parse(rawUrl)
                // The thank-you test uses the last navigation target, while the session ID comes
                // from the URL now starting. For example, ".../thankyou?dtsSessionId=abc" uploads
                // with "abc". An upload happens on each page start while this test holds.
                if (isOnThankyouPage(currentUrlString)) {
                    val dtsSessionId = parsedUrl.getQueryParameter("dtsSessionId")
                    if (dtsSessionId != null) {
                        Logger.info(TAG, "DTS Session ID found: $dtsSessionId")
                        logUploader.upload(dtsSessionId)
                    } else {
                        Logger.warn(TAG, "No DTS Session ID found in thankyou url")
                    }
                }
            }

            override fun onReceivedSslError(webView: WebView?, errorHandler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(webView, errorHandler, error)
                Logger.warn(TAG, "Received MAPAndroidWebViewClient ssl error $error")
            }
        }
        webview.loadUrl(baseUrl + FEEDBACK_PATH)
    }

    /**
     * Removes all cookies, then inserts the cantilever cookie set for [baseUrl].
     */
    private fun setCantileverCookies() {
        val cookieManager = CookieManager.getInstance()
        // removeAllCookies is asynchronous, so the new cookies are inserted in its callback to
        // keep the removal from wiping them. The Boolean result is ignored.
        cookieManager.removeAllCookies(object: ValueCallback<Boolean> {
            override fun onReceiveValue(value: Boolean?) {
                for (cookie in cantileverCookiesProvider.get()) {
                    cookieManager.setCookie(baseUrl, cookie)
                }
            }
        })
    }

    private fun handleNoNetworkError() {
        if (!Connectivity.isConnected(applicationContext)) {
            networkMonitor.onStrictError()
        }
    }

    override fun onBackPressed() {
        // From the thank-you page this takes two history steps, skipping the page before it.
        // Clearing currentUrlString stops the next press from taking the extra step again.
        if (webview.canGoBack()) {
            // Extra back step if user is on the thank you page
            if (isOnThankyouPage(currentUrlString)) {
                webview.goBack()
                currentUrlString = null
            }

            webview.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Matches any last path segment starting with "thankyou", such as "thankyou" or
     * "thankyou.html". Returns false for null or for a URL with no path segments.
     */
    private fun isOnThankyouPage(urlString: String?) : Boolean {
        if (urlString != null) {
            val url = Uri.parse(urlString)
            val lastUrlPathSegment = url.lastPathSegment
            if (lastUrlPathSegment != null && lastUrlPathSegment.startsWith(THANK_YOU_SEGMENT)) {
                return true
            }
        }

        return false
    }
}
