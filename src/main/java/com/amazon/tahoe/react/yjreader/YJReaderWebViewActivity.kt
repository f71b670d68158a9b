/*
 * Shows a book reader page full screen in an authenticated web view. onCreate takes shared
 * services from the application object and attaches a custom web view client before setupView
 * places the view and read starts loading, so every navigation passes through that client. read
 * builds the URL from the marketplace endpoint or a debug-panel override, then puts the book ASIN
 * from the intent extras in place of the macro. The client cancels navigation to any URL that
 * matches none of the allowed patterns. It also records a performance event when a page finishes
 * and logs a metric for HTTP errors of 400 or above.
 */
package com.amazon.tahoe.react.yjreader

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.RelativeLayout
import com.amazon.tahoe.react.ActivityTracker
import com.amazon.tahoe.react.Feature
import com.amazon.tahoe.react.FeatureLoadedParams
import com.amazon.tahoe.react.FreeTimeBaseActivity
import com.amazon.tahoe.react.R
import com.amazon.tahoe.react.application.FreeTimeApplication
import com.amazon.tahoe.react.debugpanel.DebugPanelManager
import com.amazon.tahoe.react.metrics.EventChannel
import com.amazon.tahoe.react.metrics.KeyPerformanceEventTracker
import com.amazon.tahoe.react.metrics.MetricsRecorder
import com.amazon.tahoe.react.network.Connectivity
import com.amazon.tahoe.react.network.NetworkMonitor
import com.amazon.tahoe.react.utils.Pfm
import com.amazon.tahoe.react.webview.AuthenticatedWebView
import com.amazon.tahoe.react.webview.AuthenticatedWebViewFactory
import com.amazon.tahoe.react.webview.FreeTimeWebViewClient

class YJReaderWebViewActivity: FreeTimeBaseActivity(), Feature, FeatureLoadedParams {
    /**
     * Created in onCreate; any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var authWebView: AuthenticatedWebView
    private lateinit var networkMonitor: NetworkMonitor
    private lateinit var metricRecorder: MetricsRecorder
    private lateinit var debugPanelManager: DebugPanelManager
    private val featureName = "YJReader"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        networkMonitor = (application as FreeTimeApplication).networkMonitor
        metricRecorder = (application as FreeTimeApplication).metricsRecorder
        debugPanelManager = (application as FreeTimeApplication).debugPanelManager
        val authWebViewFactory = (application as FreeTimeApplication).authenticatedWebViewFactory
        authWebView = authWebViewFactory.getInstance(this)
        authWebView.webViewClient = buildReaderWebViewClient()

        setupView()
        // The extra may be missing. Then read receives null and loads the URL with its macro
        // unreplaced.
        val params = intent.getBundleExtra("featureParams")
        read(params?.getString(ASIN_KEY))
        // Connectivity is checked only once, at creation, after loading has already been started.
        handleNoNetworkError()
    }

    override fun onResume() {
        // recreate rebuilds the activity, so onCreate runs again and reloads the reader URL.
        if (ActivityTracker.getLastFeatureName() == "OfflineRetry") {
            recreate()
        }
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Navigates the web view to the blank page after the activity is torn down.
        authWebView.loadUrl(ABOUT_BLANK)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The flags are set again each time the window regains focus.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    override fun getFeatureName() = featureName

    /**
     * Falls back to an empty Bundle when the intent or its extra is null.
     */
    override fun loadedParams() = intent?.getBundleExtra("featureParams") ?: Bundle()

    private fun hideSystemUI() {
        window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    private fun read(asin: String?) {
        // A null Pfm.peek() falls back to US. Because PROD_ENDPOINTS uses withDefault, getValue
        // returns the same URL for any marketplace that has no entry.
        var finalReaderUrl: String = Uri.parse(PROD_ENDPOINTS.getValue(Pfm.peek() ?: Pfm.US)).buildUpon().build().toString()
        // A non-null debug-panel URL fully replaces the marketplace endpoint.
        debugPanelManager.getWebReaderUrl()?.let {
            finalReaderUrl = it
        }
        // The macro is replaced in whichever URL was chosen, including a debug override.
        asin?.let {
            finalReaderUrl = replaceBookAsinMacro(finalReaderUrl, asin)
        }

        authWebView.load(finalReaderUrl)
    }

    private fun replaceBookAsinMacro(readerUrlWithMacro: String, bookAsin: String): String {
        // readerUrl is a marketplace specific Url. We need to replace asin macro in order to
        //  redirect to the specified reader url for that book
        return readerUrlWithMacro.replace(ASIN_MACRO, bookAsin, ignoreCase = true)
    }

    private fun setupView() {
        window.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.reader_activity)
        // The non-null assertion throws if reader_activity lacks this id.
        val layout = findViewById<RelativeLayout>(R.id.reader_activity_layout)!!
        // Index 0 puts the web view beneath the other children, so the back button draws on top of
        // it.
        layout.addView(authWebView, 0,
                RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT))

        val button = findViewById<ImageButton>(R.id.reader_back_button)!!
        button.contentDescription = getString(R.string.reader_back_button_content_description)
        button.setOnClickListener{ onBackPressed() }
    }

    private fun buildReaderWebViewClient(): FreeTimeWebViewClient {
        return when {
            // API N and later call the WebResourceRequest overload, and older APIs call the String
            // overload. Both branches apply the same rules.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> object: FreeTimeWebViewClient(networkMonitor) {
                // Returning true stops the web view from loading the URL. A null request becomes
                // the string "null", which matches no pattern, so it is blocked.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                    // End here when redirected to anything during FTU
                    return !AUTHORIZED_URL_PATTERNS.any {(request?.url).toString().contains(it, ignoreCase = true)}
                }
                // Runs for every page that finishes, not just the first.
                override fun onPageFinished(view: WebView, url: String?) {
                    super.onPageFinished(view, url)
                    KeyPerformanceEventTracker.recordPerformance("reader_loaded")
                }

                override fun onReceivedHttpError(view: WebView, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    // Only non-null responses reach handleHttpError.
                    errorResponse?.let {
                        handleHttpError(errorResponse)
                    }
                }
            }
            else -> object: FreeTimeWebViewClient(networkMonitor) {
                override fun shouldOverrideUrlLoading(view: WebView, url: String) :Boolean {
                    // End here when redirected to anything during FTU
                    return !AUTHORIZED_URL_PATTERNS.any {url.contains(it, ignoreCase = true)}
                }
                override fun onPageFinished(view: WebView, url: String?) {
                    super.onPageFinished(view, url)
                    KeyPerformanceEventTracker.recordPerformance("reader_loaded")
                }

                override fun onReceivedHttpError(view: WebView, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    errorResponse?.let {
                        handleHttpError(errorResponse)
                    }
                }
            }
        }
    }

    private fun handleNoNetworkError() {
        if (!Connectivity.isConnected(applicationContext)) {
            networkMonitor.onStrictError()
        }
    }

    private fun handleHttpError(errorResponse: WebResourceResponse) {
        // Status codes below 400 are ignored. The event name carries the status code.
        if(errorResponse.statusCode >= 400) {
            metricRecorder.recordEvent("ReaderResponseError. (${errorResponse.statusCode}}", EventChannel.OPERATIONAL)
        }
    }

    companion object {
        const val ASIN_KEY = "asin"
        const val ABOUT_BLANK = "about:blank"
        /**
         * The dollar sign is escaped, so this is the literal text "$[book_asin]". It matches the
         * text in the URLs below, where "$[" is not a template.
         */
        const val ASIN_MACRO = "\$[book_asin]"
        /**
         * Only US has an entry. Other marketplaces get the default only through getValue, not
         * through get.
         */
        val PROD_ENDPOINTS : Map<Pfm, String> = mapOf(Pfm.US to "https://read.amazon.com/litb/$[book_asin]")
                .withDefault { _: Pfm -> "https://read.amazon.com/litb/$[book_asin]" }

        /**
         * Each pattern is matched as a case-insensitive substring anywhere in the URL.
         */
        val AUTHORIZED_URL_PATTERNS = arrayOf("/kp/ftu", ABOUT_BLANK)
    }
}
