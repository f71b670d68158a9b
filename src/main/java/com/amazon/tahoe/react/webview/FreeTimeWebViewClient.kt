package com.amazon.tahoe.react.webview

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.amazon.tahoe.react.network.NetworkMonitor

/**
 * The app's web view client: a page or resource that fails to load is reported to the network
 * monitor, which tells the user when the device turns out to be offline.
 */
open class FreeTimeWebViewClient(private val networkMonitor: NetworkMonitor) : WebViewClient() {

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        networkMonitor.onError()
    }
}
