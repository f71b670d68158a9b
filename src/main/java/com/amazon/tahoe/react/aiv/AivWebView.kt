package com.amazon.tahoe.react.aiv

import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.amazon.tahoe.react.utils.Pfm
import com.amazon.tahoe.react.webview.AuthenticatedWebView
import com.amazon.tahoe.react.webview.UrlPfmManager

/**
 * The web video player: one signed-in web view, kept by the application and shown by each video
 * player screen in turn. It plays a title by asin on the "aiv" page, which reports the end of the
 * content and playback errors through the AivJsInterface bridge. Bridge calls arrive off the main
 * thread.
 */
class AivWebView(private val authenticatedWebView: AuthenticatedWebView) {
    private var endOfContentHandler: (() -> Unit)? = null
    private var playErrorHandler: (() -> Unit)? = null

    val webView: WebView
        get() = authenticatedWebView

    init {
        authenticatedWebView.addJavascriptInterface(JsInterface(), JAVASCRIPT_INTERFACE)
    }

    fun onEndOfContent(handler: () -> Unit) {
        endOfContentHandler = handler
    }

    fun removeFromParentView() {
        (webView.parent as? ViewGroup)?.removeView(webView)
    }

    /**
     * Loads the player page for the title; onPlayError runs if the page reports that it cannot
     * play it.
     */
    fun play(asin: String, onPlayError: () -> Unit) {
        playErrorHandler = onPlayError
        authenticatedWebView.load(UrlPfmManager.getUrlFromName(AIV_PAGE_NAME, Pfm.peek()) + ASIN_PARAM + asin)
    }

    fun onResume() {
        webView.onResume()
    }

    fun resetAndPause() {
        webView.loadUrl(PAUSE_JS)
        webView.onPause()
    }

    fun clearCurrentVideo() {
        playErrorHandler = null
        webView.loadUrl(UrlPfmManager.BLANK_URL)
    }

    private inner class JsInterface {
        @JavascriptInterface
        fun endOfContent() {
            endOfContentHandler?.invoke()
        }

        @JavascriptInterface
        fun playError() {
            playErrorHandler?.invoke()
        }
    }

    companion object {
        private const val AIV_PAGE_NAME = "aiv"
        private const val ASIN_PARAM = "asin="
        private const val JAVASCRIPT_INTERFACE = "AivJsInterface"
        private const val PAUSE_JS = "javascript:(function(){var v=document.querySelector('video');if(v){v.pause();}})()"
    }
}
