package com.amazon.tahoe.react.youtube

import android.util.Log
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import org.json.JSONObject

/**
 * This class implements a webview which uses the YouTube API to play
 * a video. There is a local asset script which communicates with the
 * javascript API for the video and abstracts away the complications
 * of embedding the video player.
 */
class YoutubeVideoPlayer(val videoWebView: WebView,
                         val initialLoadView: View,
                         val titleView: TextView,
                         val uri: String) : AutoCloseable, YoutubeVideoPlayerProxy.VideoPlayerProxyInterfaceListener {
    private var videoId: String? = null
    private var isVideoPaused: Boolean = false
    private val youtubeVideoPlayerProxy: YoutubeVideoPlayerProxy
    /**
     * setPlaylist must be called before a video ends, or reading playlist in playbackEnded throws,
     * which onPlayerStateChange catches and logs.
     */
    private lateinit var playlist: YoutubeVideoPlayList

    init {
        // Setup the video web view to ensure JavaScript is enabled and
        // we do not have any scroll bars
        val webSettings = videoWebView.settings
        webSettings.javaScriptEnabled = true

        videoWebView.isHorizontalScrollBarEnabled = false
        videoWebView.isVerticalScrollBarEnabled = false

        // Set before loadUrl so onPageFinished for the player page reaches this client.
        videoWebView.webViewClient = YoutubeVideoPlayerWebViewClient()

        // Trigger loading of the page, which loads the JS script in
        // order to play the media
        videoWebView.loadUrl(ASSET_DIR + "youtube_video_playback.html")

        youtubeVideoPlayerProxy = YoutubeVideoPlayerProxy(this.videoWebView)
        youtubeVideoPlayerProxy.setListener(this)
    }

    /**
     * Take the passed in video URL and parse out the video id which
     * is needed by the video player API.
     */
    private fun parseVideoIdFromUri(uri: String): String {
        // A bare id without slashes is returned as is; otherwise the last path segment is taken,
        // so videos/abc123 gives abc123.
        if (!uri.contains("/")) return uri

        return uri.substring(uri.lastIndexOf("/") + 1)
    }

    /**
     * Called when the player page has finished loading.
     */
    fun playerLoaded(isSuccess: Boolean) {
        if (isSuccess) {
            playVideo(uri)
        } else {
            Log.e(TAG, "Failed to load the video player!")
        }
    }

    /**
     * Tell the video player to play a video
     */
    fun playVideo(videoUri: String) {
        videoId = parseVideoIdFromUri(videoUri)
        // Quote the id as a JavaScript string literal so it cannot break out of the call
        val scriptString = "javascript:youtubePlayer.initializePlayer(" + JSONObject.quote(videoId) + ")"
        videoWebView.loadUrl(scriptString)
    }

    /**
     * Pause the current video
     */
    fun pauseVideo() {
        isVideoPaused = true

        videoWebView.loadUrl("javascript:youtubePlayer.pauseVideo()")
    }

    override fun close() {
        // Only detaches the listener; the web view itself is left as it is.
        youtubeVideoPlayerProxy.removeListener(this)
    }

    fun setPlaylist(playlist: YoutubeVideoPlayList) {
        this.playlist = playlist
    }

    /**
     * Only advances when there are items; the playlist wraps, so the end of the last video
     * restarts the first.
     */
    private fun playbackEnded() {
        if (!this.playlist.isPlayListEmpty) {
            this.playlist.advancePositionAndPlayNewCurrentItem()
        } else {
            // Not a playlist, so do nothing by default
            Log.d(TAG, "Empty playlist")
        }
    }

    fun playPlaylistVideo(content: YouTubeVideoPlayListContent) {
        this.playVideo(content.uri)
    }

    override fun onPlayerReady() {
        try {
            initialLoadView.visibility = View.GONE

            // Ask the player to start playing the loaded video.
            videoWebView.loadUrl("javascript:youtubePlayer.playVideo()")
        } catch (e: Exception) {
            // Log a player not ready error
            Log.e(TAG, "Player not ready")
        }
    }

    override fun onPlayerError(data: String) {
        Log.e(TAG, "Error playing video: " + data)
    }

    override fun onPlayerStateChange(state: String) {
        try {
            when (state) {
                "PLAYING" -> {
                    Log.w(TAG, "PLAYING")
                }

                "ENDED" -> {
                    // The end of a video drives playlist advancement; any exception from it is
                    // caught below and logged.
                    playbackEnded()
                    Log.w(TAG, "ENDED")
                }

                "PAUSED" -> {
                    Log.w(TAG, "PAUSED")
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Player state change failed")
        }

    }

    override fun onTitleAvailable(title: String) {
        titleView.text = title
    }

    companion object {
        private const val TAG = "YoutubeVideoPlayer"
        private const val ASSET_DIR = "file:///android_asset/"
    }

    /**
     * Extend the WebViewClient to override key methods that are needed to
     * setup the basics.
     */
    private inner class YoutubeVideoPlayerWebViewClient : WebViewClient() {

        /**
         * Handle finished load event for the player page
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            // Each finished page load calls playerLoaded, which plays the uri given to the
            // constructor.
            playerLoaded(true)
        }

        /**
         * Handle a loaded error event for the player page
         */
        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            super.onReceivedHttpError(view, request, errorResponse)

            // An HTTP error on any resource of the page counts as a failed player load, which is
            // only logged.
            playerLoaded(false)
        }

        /**
         * Returning true stops the WebView from navigating on its own; only asset URLs are loaded,
         * so other links go nowhere.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith(ASSET_DIR)) {
                view.loadUrl(url)
            }

            return true
        }
    }
}
