/*
 * Hosts a web video screen. onCreate inflates the layout and binds its views, then builds a
 * YoutubeVideoPlayer from the web view, load view, title overlay and a starting embed URL, and
 * attaches a YoutubeVideoPlayList built from a fixed list. The VideoWebChromeClient is set on the
 * web view before the player is constructed. onPause pauses playback before the base class handles
 * the pause.
 */
package com.amazon.tahoe.react.youtube

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import com.amazon.tahoe.react.Feature
import com.amazon.tahoe.react.FreeTimeBaseActivity
import com.amazon.tahoe.react.R

class YoutubeVideoPlayerActivity : FreeTimeBaseActivity(), Feature {

    /**
     * Every lateinit field is assigned in onCreate, which the lifecycle runs before onPause, so
     * onPause can read youtubePlayer.
     */
    private lateinit var uri: String
    private lateinit var youtubePlayer: YoutubeVideoPlayer
    private lateinit var videoWebChromeClient: VideoWebChromeClient
    private lateinit var parentView: View
    private lateinit var videoWebView: WebView
    private lateinit var initialLoadView: View
    private lateinit var titleView: TextView
    private val featureName: String = "WebVideoPlayer"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.youtube_video_player_layout)
        // The !! makes a missing view id fail right here with a NullPointerException, not at a
        // later use.
        parentView = findViewById(R.id.video_player_parent_view)!!
        videoWebView = findViewById(R.id.video_webview)!!
        initialLoadView = findViewById(R.id.webview_load_progress)!!
        titleView = findViewById(R.id.overlay_title)!!
        videoWebChromeClient = VideoWebChromeClient(window, activityView = parentView)
        videoWebView.webChromeClient = videoWebChromeClient
        // Starting embed URL, the same as the first playlist entry.
        uri = "https://www.youtube.com/embed/Rz0go1pTda8"
        youtubePlayer = YoutubeVideoPlayer(videoWebView, initialLoadView, titleView, uri)
        youtubePlayer.setPlaylist(YoutubeVideoPlayList(this, youtubePlayer, addPlayListContent(), findViewById(R.id.video_playlist)!!))
    }

    /**
     * Each entry pairs an embed URL with a thumbnail URL for the same video id, and the list order
     * is the order the playlist receives.
     */
    private fun addPlayListContent() : List<YouTubeVideoPlayListContent> {
        return listOf(
                YouTubeVideoPlayListContent("https://www.youtube.com/embed/Rz0go1pTda8", "https://img.youtube.com/vi/Rz0go1pTda8/hqdefault.jpg"),
                YouTubeVideoPlayListContent("https://www.youtube.com/embed/U5don9ACZEI", "https://img.youtube.com/vi/U5don9ACZEI/hqdefault.jpg"),
                YouTubeVideoPlayListContent("https://www.youtube.com/embed/t3joHNOOyYY", "https://img.youtube.com/vi/t3joHNOOyYY/hqdefault.jpg"),
                YouTubeVideoPlayListContent("https://www.youtube.com/embed/fA0WqU-dspc", "https://img.youtube.com/vi/fA0WqU-dspc/hqdefault.jpg"))
    }

    override fun getFeatureName(): String {
        return featureName
    }

    override fun onPause() {
        // Playback is paused first, while the base class has not yet handled the pause.
        youtubePlayer.pauseVideo()
        super.onPause()
    }
    companion object {
        private const val TAG = "YoutubePlayerActivity"
    }
}
