/*
 * Bridges page JavaScript in a WebView to Kotlin. The constructor registers this object as
 * androidVideoPlayer, and script calls the annotated methods to report readiness, errors, state
 * changes and titles. WebView runs these calls on a background thread, so each one posts to the
 * main looper before it forwards to the single listener, which may be null. getTitle fetches
 * oEmbed JSON for a video id and passes the title through onTitleAvailable. close unregisters the
 * interface.
 */
package com.amazon.tahoe.react.youtube

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection

import org.json.JSONException
import org.json.JSONObject

class YoutubeVideoPlayerProxy(private val webView: WebView) : AutoCloseable {

    interface VideoPlayerProxyInterfaceListener {
        fun onPlayerReady()
        fun onPlayerError(data: String)
        fun onPlayerStateChange(state: String)
        fun onTitleAvailable(title: String)
    }

    companion object {
        /**
         * The %s takes the raw video id, so getTitle("abc") requests the watch?v=abc URL with
         * format=json.
         */
        val YOUTUBE_OEMBED_URL = "https://www.youtube.com/oembed?url=https://www.youtube.com/watch?v=%s&format=json"
        val YOUTUBE_OEMBED_TITLE = "title"
        val TAG = "YoutubeVideoPlayerProxy"
    }

    /**
     * Only one listener is held, and setListener replaces any current one after logging an error.
     */
    private var listener: VideoPlayerProxyInterfaceListener? = null

    init {
        webView.addJavascriptInterface(this, "androidVideoPlayer")
    }

    fun setListener(listener: VideoPlayerProxyInterfaceListener) {
        if (this.listener != null) {
            Log.e(TAG, "Attempted to add a listener when one is already registered")
        }
        this.listener = listener
    }

    fun removeListener(listener : VideoPlayerProxyInterfaceListener) {
        // Only the registered instance can clear itself, and any other listener leaves it in
        // place.
        if (this.listener == listener) {
            this.listener = null
        } else {
            Log.e(TAG, "Attempted to remove listener other than self")
        }
    }

    @JavascriptInterface
    fun onPlayerReady() {
        // The listener is read when the posted task runs, so if it is removed before then, the
        // event is dropped.
        Handler(Looper.getMainLooper()).post {
            this.listener?.onPlayerReady()
        }
    }

    @JavascriptInterface
    fun onPlayerError (data : String) {
        Handler(Looper.getMainLooper()).post {
            this.listener?.onPlayerError(data)
        }
    }

    @JavascriptInterface
    fun onPlayerStateChange (state: String) {
        Handler(Looper.getMainLooper()).post {
            this.listener?.onPlayerStateChange(state)
        }
    }
    @JavascriptInterface
    fun onTitleAvailable (title: String) {
        Handler(Looper.getMainLooper()).post {
            this.listener?.onTitleAvailable(title)
        }
    }

    @JavascriptInterface
    fun getTitle(videoId : String) {
        // Runs synchronously on the bridge thread, and any failure is logged and swallowed, so the
        // script gets nothing back.
        try {
            val url = String.format(YOUTUBE_OEMBED_URL, videoId)
            val conn = HttpURLConnectionFactory.openHttpUrlConnection(url)

            // Any status other than 200 ends the call with no title and no log.
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                val title = getTitleFromOEMBEDConnection(conn)
                if(title != null) {
                    // Goes through the bridge method so the title reaches the listener on the main
                    // thread.
                    onTitleAvailable(title)
                }
            }
        } catch(e: Exception) {
            Log.e(TAG,"Error in getting title from oembed url")
        }
    }

    private fun getTitleFromOEMBEDConnection(conn : HttpURLConnection): String? {
        try {
            // use closes the reader even if readText throws.
            val responseText = BufferedReader(InputStreamReader(conn.getInputStream(), Charsets.UTF_8)).use{ it.readText() }
            // getString throws JSONException when the title key is absent, so this method returns
            // null.
            return JSONObject(responseText).getString(YOUTUBE_OEMBED_TITLE)
        } catch(ioe : IOException) {
            Log.e(TAG, "IOException in retrieving title from oembed url")
        } catch(je : JSONException) {
            Log.e(TAG, "JSONException in retreiving title from oembed url")
        }
        return null
    }

    override fun close() {
        webView.removeJavascriptInterface("androidVideoPlayer")
    }


}
