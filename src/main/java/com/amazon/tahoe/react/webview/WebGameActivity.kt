/*
 * Shows a web game full screen in a WebView, with a fading loading spinner, metrics and navigation
 * limited to one host. onCreate builds the views, takes shared services from the application
 * object and reads the "featureParams" bundle. It then loads the game URL directly, or starts a
 * local WebServer and loads OFFLINE_URL when the "offlineMode" code branch is on.
 * GameWebViewClient retries 401 responses by setting the auth cookie again, records other HTTP
 * errors and removes the spinner once the page draws. It also injects a script that reports the
 * finished asset load through InternalGameInterface. onPause detaches the WebView and stops the
 * server, and onResume reverses both.
 */
package com.amazon.tahoe.react.webview

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.amazon.tahoe.react.ActivityTracker
import com.amazon.tahoe.react.BuildConfig
import com.amazon.tahoe.react.Feature
import com.amazon.tahoe.react.FreeTimeBaseActivity
import com.amazon.tahoe.react.application.FreeTimeApplication
import com.amazon.tahoe.react.auth.AmazonAccountManager
import com.amazon.tahoe.react.kinesis.cognito.CognitoCredentialsManager
import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.metrics.EventChannel
import com.amazon.tahoe.react.metrics.KeyPerformanceEventTracker
import com.amazon.tahoe.react.metrics.MetricsRecorder
import com.amazon.tahoe.react.network.Connectivity
import com.amazon.tahoe.react.network.NetworkMonitor
import com.amazon.tahoe.react.offlineMode.WebServer
import com.amazon.tahoe.react.utils.CodeBranchSharedPrefs

import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

class WebGameActivity : FreeTimeBaseActivity(), Feature {
    /**
     * A single worker thread runs webServer.start off the main thread, both in onCreate and in
     * onResume, so the starts run one after another in the order they were submitted.
     */
    private val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(1)

    private lateinit var webview: WebView

    /**
     * Set only when the offlineMode branch is on and a URL param exists. Whether it is null
     * decides which URL shouldOverrideUrlLoading compares hosts against.
     */
    private var webServer: WebServer? = null

    /**
     * Holds the "url" feature param. It is the target of the auth cookie and of every cookie-retry
     * reload.
     */
    private var gameUrl: String? = null

    private var accountManager: AmazonAccountManager? = null

    internal var cognitoCredentialsManager: CognitoCredentialsManager? = null

    private lateinit var networkMonitor: NetworkMonitor

    private lateinit var metricsRecorder: MetricsRecorder

    private lateinit var webviewContainer: ViewGroup

    /**
     * Set to null when the fade-out ends, so later calls to removeLoadingSpinner do nothing.
     */
    private var loadingSpinner: ProgressBar? = null

    /**
     * Counts 401 responses. With MAX_RETRY_ON_401 = 2, the first two 401s reload with a fresh
     * cookie and the third records GAME_AUTH_ERROR instead.
     */
    private var unauthErrorRetryCounter: Int = 0

    /**
     * Builds a Set-Cookie style string. For example, Cookie("Authorization", "Bearer abc") gives
     * "Authorization=Bearer abc; Path=/; Secure; HttpOnly;".
     */
    class Cookie(val name: String, val value: String?, val path: String = COOKIE_PATH) {
        override fun toString(): String = "$name=$value; Path=$path; Secure; HttpOnly;"
    }

    private val featureName = "WebGame"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        KeyPerformanceEventTracker.trackEvent("game_create_to_page_finished")

        // The bundle may be absent. In that case no URL is loaded and the orientation falls back
        // to portrait.
        val params = intent.getBundleExtra("featureParams")
        val isTest = BuildConfig.BUILD_TYPE == GAME_TEST_BUILD

        // Only the gameTest build type gets the optional cache clear and remote debugging, and
        // onDestroy turns debugging off again.
        if (isTest) {
            if (params != null && params.getBoolean(CLEAR_CACHE)) {
                // A throwaway WebView is enough because the WebView cache is per application, so
                // clearing it here clears it for the game view too.
                WebView(applicationContext).clearCache(true)
            }

            WebView.setWebContentsDebuggingEnabled(true)
        }

        // Must run before setupWebviewAndLoadUrl, which uses the lateinit webview and
        // webviewContainer created here.
        setContentView(createWebGameView())

        unauthErrorRetryCounter = 0

        val freetimeApp = application as FreeTimeApplication
        accountManager = freetimeApp.accountManager
        cognitoCredentialsManager = freetimeApp.cognitoCredentialsManager
        networkMonitor = freetimeApp.networkMonitor
        metricsRecorder = freetimeApp.metricsRecorder

        val offlineMode = CodeBranchSharedPrefs.isCodeBranchEnabled(this, "offlineMode")
        if (params != null) {
            params.getString(URL)?.let {
                gameUrl = it

                if (offlineMode) {
                    // The server starts on the executor thread, and the WebView is pointed at
                    // OFFLINE_URL without waiting for that start to finish.
                    webServer = WebServer(applicationContext, it)

                    try {
                        Logger.info(TAG, "Initializing WebServer")
                        executor.execute {
                            webServer?.start(5000, false)
                        }
                    } catch (ioe: IOException) {
                        Logger.error(TAG, "The server could not start")
                    }
                    Logger.info(TAG, "Web server initialized")
                    setupWebviewAndLoadUrl(OFFLINE_URL)
                } else {
                    setupWebviewAndLoadUrl(it)
                }
            }
        }

        // Any value other than "landscape" in any letter case, including a missing value, gives
        // portrait.
        val orientation = params?.getString(ORIENTATION)?.lowercase()
        requestedOrientation = when (orientation) {
            LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Offline mode serves content locally, so the connectivity check is skipped there.
        if (!offlineMode) {
            handleNoNetworkError()
        }
    }

    override fun onResume() {
        // Returning from the "OfflineRetry" feature resets the network throttle and recreates the
        // activity, so onCreate runs again with the same intent.
        if (ActivityTracker.getLastFeatureName() == "OfflineRetry") {
            networkMonitor.resetThrottle()
            recreate()
        }
        super.onResume()
        // The parent is null only after onPause removed the view. On the first resume the view is
        // still attached from createWebGameView, so this block is skipped.
        if (webview.parent == null) {
            webviewContainer.addView(webview)
            webview.onResume()
            // onPause stops the local server, so it is started again here.
            executor.execute {
                webServer?.start(5000, false)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        webview.onPause()
        // The view is re-added in onResume as the container's last child.
        webviewContainer.removeView(webview)
        webServer?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        webview.destroy()
        if (BuildConfig.BUILD_TYPE == GAME_TEST_BUILD) {
            WebView.setWebContentsDebuggingEnabled(false)
        }
        webServer?.stop()
    }

    private fun createWebGameView(): View {
        // A black full-size container holds the spinner and, added after it, the transparent
        // WebView. The spinner shows through the WebView until a page draws.
        webviewContainer = RelativeLayout(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.BLACK)
        }

        webview = WebView(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.TRANSPARENT)
        }

        loadingSpinner = ProgressBar(this).apply {
            alpha = 0f
            indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            // The spinner starts invisible and fades in after 200 ms over 500 ms, so a fast load
            // may never show it.
            animate().setStartDelay(SPINNER_FADE_DELAY_MS).setDuration(SPINNER_FADE_DURATION_MS).alpha(1f).start()
        }
        webviewContainer.run {
            addView(loadingSpinner)
            addView(webview)
        }

        return webviewContainer
    }

    /**
     * Set up webview settings and error handling. Load url based on API version.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebviewAndLoadUrl(url: String) {
        // JavaScript and DOM storage are on, file-scheme access is off, and media may autoplay
        // without a user gesture.
        webview.settings.javaScriptEnabled = true
        webview.settings.allowContentAccess = true
        webview.settings.allowFileAccess = false
        webview.settings.allowFileAccessFromFileURLs = false
        webview.settings.allowUniversalAccessFromFileURLs = false
        webview.settings.domStorageEnabled = true
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webview.settings.mediaPlaybackRequiresUserGesture = false
        webview.webChromeClient = WebChromeClient()
        webview.webViewClient = GameWebViewClient()
        // Exposes InternalGameInterface to pages as window.HTMLGame, the name the injected
        // DETECT_ASSET_LOAD_JS calls.
        webview.addJavascriptInterface(InternalGameInterface(), INTERNAL_JAVASCRIPT_INTERFACE)

        // Below API 23, when the given url is gameUrl, the auth cookie is set and then gameUrl is
        // loaded. Otherwise the given url is loaded as it is, with no cookie step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && url == gameUrl) {
            setupCookieAndLoadUrl()
        } else {
            webview.post {
                webview.loadUrl(url)
            }
        }
    }

    /**
     * Sets up the cookie on a background thread and loads the url in the webview.
     */
    private fun setupCookieAndLoadUrl() {
        // Each call starts a new thread. The load is posted back to the WebView only after flush,
        // so the cookie is stored before the request goes out. 401 retries use this path on every
        // API level and always reload gameUrl.
        Thread(Runnable {
            val cookieManager = CookieManager.getInstance()
            val authToken = "Bearer ${cognitoCredentialsManager?.token}"
            val cookieString = Cookie(name = "Authorization", value = authToken).toString()
            cookieManager.setCookie(gameUrl, cookieString)
            cookieManager.flush()

            webview.post {
                // Requires gameUrl to be set, because !! throws on null.
                webview.loadUrl(gameUrl!!)
            }
        }).start()
    }

    private fun handleNoNetworkError() {
        // Only reports when there is no connection. What happens next is left to networkMonitor.
        if (!Connectivity.isConnected(applicationContext)) {
            networkMonitor.onStrictError()
        }
    }

    internal fun removeLoadingSpinner() {
        loadingSpinner?.let {
            // Mirrors the fade-in timing: it waits 200 ms, fades out over 500 ms, then detaches
            // the spinner and clears the field.
            it.animate().setStartDelay(SPINNER_FADE_DELAY_MS).setDuration(SPINNER_FADE_DURATION_MS).alpha(0f).withEndAction {
                webviewContainer.removeView(loadingSpinner)
                loadingSpinner = null
            }.start()
        }
    }

    inner class GameWebViewClient : WebViewClient() {
        /**
         * The request argument is not checked, so a 401 on any resource, not just the main page,
         * counts toward the retry limit. Other codes are recorded with the code appended, for
         * example "gameHttpError404".
         */
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            when (errorResponse.statusCode) {
                UNAUTH_ERROR_ERROR_CODE -> {
                    if (unauthErrorRetryCounter < MAX_RETRY_ON_401) {
                        unauthErrorRetryCounter++
                        // Reset cookie and retry load
                        setupCookieAndLoadUrl()
                    } else {
                        // Stop retry and record metrics
                        metricsRecorder.recordEvent(GAME_AUTH_ERROR, EventChannel.OPERATIONAL)
                    }
                }
                else -> {
                    // Record metrics on all other http errors
                    metricsRecorder.recordEvent(GAME_HTTP_ERROR + errorResponse.statusCode, EventChannel.OPERATIONAL)
                }
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Any load error triggers a connectivity check, which reports to networkMonitor only
            // when the device is offline.
            handleNoNetworkError()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // postVisualStateCallback exists from API 23. There, the spinner is removed and the
            // load time recorded only once the page content is ready to draw; older versions do
            // this as soon as loading finishes.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                removeLoadingSpinner()
                KeyPerformanceEventTracker.recordPerformance("game_create_to_page_finished")
            } else {
                webview.postVisualStateCallback(PAGE_FINISHED_REQ_ID, object : WebView.VisualStateCallback() {
                    override fun onComplete(requestId: Long) {
                        removeLoadingSpinner()
                        KeyPerformanceEventTracker.recordPerformance("game_create_to_page_finished")
                    }
                })
            }

            // Runs each time any page finishes, so every finished load starts a new polling
            // script.
            injectAssetLoadJS(view)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // When request is null, toString yields "null", which fails to parse. The load is then
            // blocked whenever a comparison URL exists.
            return shouldPreventPageLoad(request?.url.toString(), if (webServer != null) OFFLINE_URL else gameUrl)
        }

        /**
         * The String overload is the older callback form and applies the same host rule.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
            return shouldPreventPageLoad(url, if (webServer != null) OFFLINE_URL else gameUrl)
        }

        private fun injectAssetLoadJS(view: WebView?) {
            view?.loadUrl(DETECT_ASSET_LOAD_JS)
        }
    }

    /**
     * Check whether webview should allow a page load.
     * Only allow pages on the same host as the game to load.
     */
    fun shouldPreventPageLoad(pendingUrl: String, gameUrl: String?): Boolean {
        if (pendingUrl == ABOUT_BLANK) { // Allow blank urls to be loaded
            return false
        }

        if (gameUrl != null) {
            try {
                val gameHost = java.net.URL(gameUrl).host
                val pendingHost = java.net.URL(pendingUrl).host
                return gameHost != pendingHost
            } catch (e: java.net.MalformedURLException) {
                return true
            }
        }

        return false
    }

    inner class InternalGameInterface {
        @JavascriptInterface
        fun reportAssetsLoadDetected(assetCount: Int, durationMs: Double) {
            metricsRecorder.recordEvent(
                    "game_load_detected",
                    EventChannel.KEY_PERFORMANCE_EVENT,
                    hashMapOf(
                        "featureName" to featureName,
                        "count" to assetCount,
                        "duration_in_milliseconds" to durationMs.toInt()
                    )
            )
        }
    }

    override fun getFeatureName(): String {
        return featureName
    }

    companion object {
        /**
         * Passed to postVisualStateCallback; onComplete ignores the id it gets back.
         */
        const val PAGE_FINISHED_REQ_ID: Long = 1
        const val GAME_AUTH_ERROR = "gameAuthError"
        const val GAME_HTTP_ERROR = "gameHttpError"
        const val GAME_TEST_BUILD = "gameTest"
        const val UNAUTH_ERROR_ERROR_CODE = 401
        const val MAX_RETRY_ON_401 = 2
        const val COOKIE_PATH = "/"
        const val ORIENTATION = "orientation"
        const val LANDSCAPE = "landscape"
        const val URL = "url"
        const val OFFLINE_URL = "http://localhost:8080/index.html"
        const val TITLE = "title"
        const val CLEAR_CACHE = "clearCache"
        const val TAG = "WebGameActivity"
        const val IS_OFFLINE = "isOffline"
        const val INTERNAL_JAVASCRIPT_INTERFACE = "HTMLGame"
        const val ABOUT_BLANK = "about:blank"
        const val SPINNER_FADE_DELAY_MS: Long = 200
        const val SPINNER_FADE_DURATION_MS: Long = 500
        /**
         * Every 1000 ms the script samples the number of resource-timing entries and the last
         * entry's responseEnd, keeping the newest five samples. Ticks with no entries add no
         * sample. When the first and fifth samples match and the duration is above zero, it
         * reports once and stops. For example, five samples of (12, 2300) report 12 assets and
         * 2300 ms. Any error also stops polling.
         */
        const val DETECT_ASSET_LOAD_JS = "javascript:(function() {" +
                "var perfData = [];" +
                "var intervalId = setInterval(function() {" +
                "try {" +
                "var perfArr = window.performance.getEntriesByType('resource');" +
                "if (perfArr.length > 0) {" +
                "perfData.push({assetCount: perfArr.length, durationMs: perfArr[perfArr.length-1].responseEnd});" +
                "}" +
                "perfData = perfData.slice(-5);" +
                "if (perfData.length < 5) {" +
                "return;" +
                "}" +
                "if (perfData[0].assetCount === perfData[4].assetCount &&" +
                "perfData[0].durationMs === perfData[4].durationMs &&" +
                "perfData[4].durationMs > 0) {" +
                "HTMLGame.reportAssetsLoadDetected(perfData[4].assetCount, perfData[4].durationMs);" +
                "clearInterval(intervalId);" +
                "}" +
                "} catch (e) {" +
                "clearInterval(intervalId);" +
                "}" +
                "}, 1000);" +
                "})()"
    }
}
