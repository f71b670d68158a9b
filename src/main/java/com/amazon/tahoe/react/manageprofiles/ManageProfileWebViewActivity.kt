/*
 * Shows the manage-profiles page in an authenticated web view and reports back to the React side
 * through events. onCreate takes the network monitor, event emitter and web view from the
 * application, starts loading the URL, then raises a strict network error if the device is
 * offline. Each pause emits a content-refresh event. Destruction emits a completion event and then
 * blanks the page. The back key steps through web history before it closes the activity.
 */
package com.amazon.tahoe.react.manageprofiles

import android.os.Bundle
import android.view.KeyEvent
import android.view.Window
import com.amazon.tahoe.react.Feature
import com.amazon.tahoe.react.FreeTimeBaseActivity
import com.amazon.tahoe.react.application.FreeTimeApplication
import com.amazon.tahoe.react.network.Connectivity
import com.amazon.tahoe.react.network.NetworkMonitor
import com.amazon.tahoe.react.utils.ReactEvent
import com.amazon.tahoe.react.utils.ReactEventEmitter
import com.amazon.tahoe.react.webview.AuthenticatedWebView

class ManageProfileWebViewActivity : FreeTimeBaseActivity(), Feature {
    override fun getFeatureName() = "ManageProfile"
    private lateinit var urlProvider: ManageProfileUrlProvider

    private lateinit var authWebView: AuthenticatedWebView
    private lateinit var networkMonitor: NetworkMonitor
    private lateinit var reactEventEmitter: ReactEventEmitter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val freetimeApplication = application as FreeTimeApplication
        
        networkMonitor = freetimeApplication.getNetworkMonitor()
        this.urlProvider = ManageProfileUrlProvider()
        reactEventEmitter = freetimeApplication.getReactEventEmitter()
        this.authWebView = freetimeApplication.getAuthenticatedWebViewFactory().getInstance(this)

        // Android requires requestFeature to run before setContentView and throws an
        // AndroidRuntimeException if the order is reversed.
        window.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(authWebView)

        val url = urlProvider.getUrl()

        authWebView.load(url)

        // The connectivity check runs after load has been called, so the load is attempted even
        // when offline.
        handleNoNetworkError()
    }

    override fun onPause() {
        super.onPause()
        // This fires on every pause, not only on exit, so React is asked to refresh whenever this
        // screen loses the foreground.
        notifyContentRefresh()
    }

    override fun onDestroy() {
        reactEventEmitter.emit(ReactEvent.MANAGE_PROFILE_COMPLETE, null)

        super.onDestroy()

        // Loading about:blank clears the displayed page from the web view, which comes from the
        // application's factory rather than being created here.
        authWebView.loadUrl("about:blank")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // The back key is always consumed on key-down: it goes back one page while history
                // exists, and otherwise finishes the activity.
                if (authWebView.canGoBack()) {
                    authWebView.goBack()
                } else {
                    finish()
                }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun handleNoNetworkError() {
        if (!Connectivity.isConnected(applicationContext)) {
            networkMonitor.onStrictError()
        }
    }

    private fun notifyContentRefresh() {
        reactEventEmitter.emit(ReactEvent.CONTENT_NEEDS_REFRESH, null)
    }
}
