/*
 * Builds AuthenticatedWebView instances for a given Context, sharing the account, token, cookie
 * and network collaborators supplied once at construction.
 */
package com.amazon.tahoe.react.webview

import android.content.Context
import android.webkit.CookieManager

import com.amazon.tahoe.react.auth.AmazonAccountManager
import com.amazon.tahoe.react.auth.TokenManagementFacade
import com.amazon.tahoe.react.network.NetworkMonitor

class AuthenticatedWebViewFactory(
        private val accountManager: AmazonAccountManager,
        private val tokenManagement: TokenManagementFacade,
        private val cookieManager: CookieManager,
        private val networkMonitor: NetworkMonitor) {

    /**
     * Each call returns a new view; only the Context differs between instances.
     */
    fun getInstance(context: Context): AuthenticatedWebView {
        return AuthenticatedWebView(context,
                accountManager,
                tokenManagement,
                cookieManager,
                networkMonitor)
    }
}
