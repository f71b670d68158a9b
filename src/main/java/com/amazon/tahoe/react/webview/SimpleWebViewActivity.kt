/*
 * Shows a WebView for a named page, configured by the "featureParams" bundle in the launch intent.
 * onCreate takes the account manager and token facade from the application, sets the optional
 * title, and resolves the page name to a URL through Pfm.guess and UrlPfmManager.
 * setupWebviewAndLoadUrl sets the app cookie on the base URL, then either fetches and binds
 * account cookies before loading or loads the URL directly. Without a page name, nothing is
 * loaded.
 */
package com.amazon.tahoe.react.webview

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView

import com.amazon.identity.auth.device.api.Callback
import com.amazon.tahoe.react.Feature
import com.amazon.tahoe.react.R
import com.amazon.tahoe.react.application.FreeTimeApplication
import com.amazon.tahoe.react.auth.AmazonAccountManager
import com.amazon.tahoe.react.auth.TokenManagementFacade
import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.utils.Pfm

/***
 * Simple Activity class that shows a Webview.
 */
class SimpleWebViewActivity : Activity(), Feature {
    override fun getFeatureName() = "SimpleWebView"

    private var accountManager: AmazonAccountManager? = null
    private var tokenManagement: TokenManagementFacade? = null
    /**
     * Assigned in onCreate; calling setupWebviewAndLoadUrl earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var webview: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.webview_activity)
        webview = findViewById(R.id.webView)!!

        with (application as FreeTimeApplication) {
            this@SimpleWebViewActivity.accountManager = accountManager
            this@SimpleWebViewActivity.tokenManagement = tokenManagementFacade
        }

        // Throws if the intent carries no featureParams bundle, so every launcher must supply one.
        val parameters = intent.getBundleExtra("featureParams")!!
        parameters.getString(TITLE)?.let {
            setTitle(it)
        }
        parameters.getString(PAGE_NAME)?.let { pageName ->

            Pfm.guess { pfm ->
                val url = UrlPfmManager.getUrlFromName(pageName, pfm)
                setupWebviewAndLoadUrl(url, isAuthenticated(parameters))
            }
        }
    }

    internal fun isAuthenticated(parameters: Bundle): Boolean {
        // A missing key counts as not authenticated.
        return parameters.getBoolean(AUTHENTICATED, false)
    }

    private fun setAppCookie() {
        val cookieManager = CookieManager.getInstance()

        // Produces "amzn-app-id=freetime; Path=/;", set on BASE_URL whatever URL is being loaded.
        val cookie = Cookie(APP_COOKIE_NAME, APP_COOKIE_VALUE)
        cookieManager.setCookie(BASE_URL, cookie.toString())
        cookieManager.flush()
    }

    internal fun setupWebviewAndLoadUrl(url: String, authenticated: Boolean) {
        webview.settings.javaScriptEnabled = true
        webview.webChromeClient = WebChromeClient()

        setAppCookie()

        if (authenticated) {
            loadAuthenticated(url)
        } else {
            webview.post {
                webview.loadUrl(url)
            }
        }
    }

    /***
     * Gets cookies appropriate for this environment and loads up the webview with cookies bundled in the loaded url.
     */
    private fun loadAuthenticated(url: String) {
        // If tokenManagement is null nothing loads; a null accountManager passes a null account.
        tokenManagement?.let { tm ->
            tm.getCookies(accountManager?.account, url, object : Callback {
                override fun onSuccess(bundle: Bundle) {
                    // If the cookie array is absent, the page is never loaded and nothing is
                    // logged.
                    val cookies: Array<String>? = bundle.getStringArray("com.amazon.identity.auth.device.api.cookiekeys.all")
                    cookies?.let {
                        bindCookies(url, cookies)
                        webview.post {
                            webview.loadUrl(url)
                        }
                    }
                }

                override fun onError(bundle: Bundle) {
                    Logger.error(TAG, "TokenManagement.getCookies() -> onError")
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    internal fun bindCookies(url: String, cookies: Array<String>) {
        val cookieManager = CookieManager.getInstance()
        for (cookie in cookies) {
            cookieManager.setCookie(url, cookie)
            cookieManager.flush()
        }
    }


    /**
     * toString puts a null value in as text, so Cookie("a", null) gives "a=null; Path=/;".
     */
    class Cookie(val name: String, val value: String?, val path: String = COOKIE_PATH) {
        override fun toString() = "$name=$value; Path=$path;"
    }

    private fun setTitle(title: String) {
        val titleView = findViewById<TextView>(R.id.webview_title)!!
        titleView.text = title
    }

    /**
     * PAGE_NAME, TITLE and AUTHENTICATED are keys read from the featureParams bundle.
     */
    companion object {
        val TAG = "SimpleWebViewActivity"

        val PAGE_NAME = "pageName"

        val TITLE = "title"
        val BASE_URL = "https://www.amazon.com"
        val COOKIE_PATH = "/"
        val APP_COOKIE_NAME = "amzn-app-id"
        val APP_COOKIE_VALUE = "freetime"
        val AUTHENTICATED = "authenticated"
    }
}
