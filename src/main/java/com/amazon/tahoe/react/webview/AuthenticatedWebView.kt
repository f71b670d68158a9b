/*
 * Provides a WebView set up for pages that need the signed-in account's cookies. Construction runs
 * setupWebView, which turns on JavaScript and DOM storage, blocks cross access from file URLs, and
 * installs the network-aware view client and a chrome client that grants only protected-media
 * permission. load(url) asks the token facade for the account's cookies for that URL, binds each
 * one to the URL in the injected CookieManager, then posts loadUrl to the view's thread. When load
 * is used, the cookies are set before navigation begins; if the request fails or returns no cookie
 * array, nothing is loaded.
 */
package com.amazon.tahoe.react.webview

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.amazon.identity.auth.device.api.Callback
import com.amazon.tahoe.react.auth.AmazonAccountManager
import com.amazon.tahoe.react.auth.TokenManagementFacade
import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.network.NetworkMonitor

class AuthenticatedWebView(context : Context, private val accountManager: AmazonAccountManager, private val tokenManagement: TokenManagementFacade,
                           private val cookieManager: CookieManager, private val networkMonitor: NetworkMonitor)
    : WebView(context) {
    companion object {
        internal var TAG = "AuthenticatedWebView"
    }

    /**
     * Keeps only RESOURCE_PROTECTED_MEDIA_ID from each request: a request for video capture plus
     * protected media is granted protected media alone, while a request for video capture only is
     * denied.
     */
    private val ftWebChromeClient = object : WebChromeClient() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onPermissionRequest(request: PermissionRequest) {
            try {
                val resources = request.resources
                        .filter { it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID }
                        .toTypedArray()
                if (resources.isNotEmpty()) {
                    request.grant(resources)
                } else {
                    request.deny()
                }
            } catch (e: Exception) {
                Logger.error(TAG, "Error granting protected content permissions", e)
            }
        }
    }

    /**
     * Runs after ftWebChromeClient is initialized because Kotlin runs initializers in declaration
     * order; moving this block above it would assign a null chrome client.
     */
    init {
        setupWebView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        with(settings) {
            javaScriptEnabled = true
            allowContentAccess = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            domStorageEnabled = true
        }

        // if hardware acceleration is turned off globally,
        // adding this line will enable software acceleration for the webview.
        setLayerType(WebView.LAYER_TYPE_HARDWARE, null)

        webViewClient = FreeTimeWebViewClient(networkMonitor)
        webChromeClient = ftWebChromeClient
        setBackgroundColor(Color.WHITE)
    }

    fun load(url: String) {
        tokenManagement.getCookies(accountManager.account, url, object : Callback {
            override fun onSuccess(bundle: Bundle) {
                val cookies: Array<String>? = bundle.getStringArray("com.amazon.identity.auth.device.api.cookiekeys.all")
                cookies?.let {
                    bindCookies(url, cookies)
                    // Posting queues loadUrl on the view's UI thread, whichever thread the
                    // callback arrives on.
                    post {
                        loadUrl(url)
                    }
                }
            }

            // Only logs, so the view keeps whatever it showed before.
            override fun onError(bundle: Bundle) {
                Logger.error(TAG, "TokenManagement.getCookies() -> onError")
            }
        })
    }

    /**
     * Sets each cookie string against the URL and flushes after every one; flush needs API 21,
     * hence the annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    internal fun bindCookies(url: String, cookies: Array<String>) {
        cookies.forEach {
            cookieManager.setCookie(url, it)
            cookieManager.flush()
        }
    }
}
