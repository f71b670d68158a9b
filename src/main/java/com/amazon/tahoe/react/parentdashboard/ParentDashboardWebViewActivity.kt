/*
 * Shows the parent dashboard in an authenticated web view. onCreate pulls shared services from the
 * application object, builds the URL from the intent's "featureParams" bundle, loads it, and
 * reports an offline state to the NetworkMonitor. Each resume asks the rate-app manager for a
 * rating prompt, and each pause emits a content-refresh event. Back moves through web history
 * before closing the screen.
 */
package com.amazon.tahoe.react.parentdashboard

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.Window
import com.amazon.tahoe.react.Feature
import com.amazon.tahoe.react.RateAppManager
import com.amazon.tahoe.react.application.FreeTimeApplication
import com.amazon.tahoe.react.network.Connectivity
import com.amazon.tahoe.react.network.NetworkMonitor
import com.amazon.tahoe.react.utils.ReactEvent
import com.amazon.tahoe.react.utils.ReactEventEmitter
import com.amazon.tahoe.react.webview.AuthenticatedWebView

class ParentDashboardWebViewActivity : Activity(), Feature {
    private lateinit var authWebView: AuthenticatedWebView
    private lateinit var networkMonitor: NetworkMonitor
    private lateinit var rateAppManager: RateAppManager
    private lateinit var reactEventEmitter: ReactEventEmitter
    private lateinit var urlProvider: ParentDashboardUrlProvider

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws unless the application object is a FreeTimeApplication.
        val application = application as FreeTimeApplication
        networkMonitor = application.networkMonitor
        urlProvider = application.parentDashboardUrlProvider
        reactEventEmitter = application.reactEventEmitter
        rateAppManager = application.rateAppManager
        authWebView = application.authenticatedWebViewFactory.getInstance(this)
        // Window features must be requested before setContentView, or Android throws.
        window.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(authWebView)
        // The bundle may be null, in which case the URL provider serves the home page.
        val featureParams = intent.getBundleExtra("featureParams")
        val url = urlProvider.getUrl(featureParams)
        authWebView.load(url)
        // A strict error bypasses per-feature notification suppression. It is still throttled to
        // one alert per 5-second window and re-checks connectivity itself.
        handleNoNetworkError()
    }

    override fun onResume() {
        super.onResume()
        rateAppManager.requestAppRate(this)
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, so listeners can receive the refresh event several times in one
        // visit.
        notifyContentRefresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Replaces the dashboard page in the web view as the activity is torn down.
        authWebView.loadUrl("about:blank")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    // Back steps through the web view's history first and only finishes the
                    // activity when there is none left. Returning true stops the default back
                    // handling.
                    if (authWebView.canGoBack()) {
                        authWebView.goBack()
                    } else {
                        finish()
                    }
                    return true
                }
            }
        }
        // All other keys and actions get the default Activity behaviour.
        return super.onKeyDown(keyCode, event)
    }

    override fun getFeatureName(): String = "ParentDashboard"

    private fun handleNoNetworkError() {
        // Only offline states are forwarded to the monitor.
        if (!Connectivity.isConnected(applicationContext)) {
            networkMonitor.onStrictError()
        }
    }

    /**
     * Notifies other features that content may have updated as parent dashboard was viewed
     */
    private fun notifyContentRefresh() {
        reactEventEmitter.emit(ReactEvent.CONTENT_NEEDS_REFRESH, null)
    }
}
