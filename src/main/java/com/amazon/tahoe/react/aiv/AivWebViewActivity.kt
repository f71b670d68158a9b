/*
 * Plays a video in a web view that the application owns and shares, using the asin from the
 * launching intent's featureParams bundle. onCreate takes the web view, network monitor and
 * metrics recorder from the application, starts playback and makes the web view the content. A
 * first playback failure retries once; a second failure records a metric and finishes the
 * activity. Lifecycle calls pass on to the web view: pause resets it, resume resumes it, and back
 * clears the current video.
 */
package com.amazon.tahoe.react.aiv

import android.app.Activity
import android.os.Bundle
import android.view.Window

import com.amazon.tahoe.react.ActivityTracker
import com.amazon.tahoe.react.Feature
import com.amazon.tahoe.react.application.FreeTimeApplication
import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.metrics.EventChannel
import com.amazon.tahoe.react.metrics.MetricsRecorder
import com.amazon.tahoe.react.network.Connectivity
import com.amazon.tahoe.react.network.NetworkMonitor
import com.amazon.tahoe.react.utils.runOnMainThread

/**
 * Handles the video player feature.
 */
class AivWebViewActivity : Activity(), Feature {
    companion object {
        const val TAG = "AivWebViewActivity"
        const val ASIN_KEY = "asin"
        const val VIDEO_PLAY_FAILED = "videoPlayFailed"
        const val VIDEO_PLAY_ERROR_NO_NETWORK = "videoPlayErrorNoNetwork"
    }

    private lateinit var aivWebView: AivWebView
    private lateinit var networkConnectivityMonitor: NetworkMonitor
    private lateinit var metricsRecorder: MetricsRecorder

    override fun getFeatureName() = "VideoPlayer"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.requestFeature(Window.FEATURE_NO_TITLE)

        val application = application as FreeTimeApplication
        networkConnectivityMonitor = application.networkMonitor
        aivWebView = application.aivWebView
        aivWebView.onEndOfContent { finish() }
        // The web view belongs to the application and outlives this activity, so it is detached
        // from any earlier parent before setContentView, since an Android view can have only one
        // parent.
        aivWebView.removeFromParentView()
        metricsRecorder = application.metricsRecorder

        // The !! throws if the intent has no featureParams bundle, while a missing asin only skips
        // playback and the web view is still set as content.
        val asin = intent.getBundleExtra("featureParams")!!.getString(ASIN_KEY)
        asin?.let {
            aivWebView.play(it, retryPlayErrorHandler(it))
        }

        setContentView(aivWebView.webView)
        // This runs after playback has started, so losing the connection does not cancel playback
        // here; it only tells the monitor and records a metric.
        handleNoNetworkError()
    }

    override fun onResume() {
        // Returning from the OfflineRetry feature rebuilds the activity, so onCreate runs again
        // and replays the video.
        if ("OfflineRetry" == ActivityTracker.getLastFeatureName()) {
            recreate()
        } else {
            aivWebView.onResume()
        }
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        aivWebView.resetAndPause()
    }

    override fun onBackPressed() {
        aivWebView.clearCurrentVideo()
        super.onBackPressed()
    }

    /**
     * The first failure retries once with a handler that records the failure and closes the
     * screen, so retries cannot loop.
     */
    private fun retryPlayErrorHandler(asin: String): () -> Unit = {
        Logger.error(TAG, "Failed to play video. Retrying.")
        retryVideo(asin)
    }

    private fun retryVideo(asin: String?) {
        asin?.let {
            runOnMainThread(Runnable {
                aivWebView.play(it, closeActivityWithErrorPlayErrorHandler)
            })
        }
    }

    private val closeActivityWithErrorPlayErrorHandler = {
        Logger.error(TAG, "Failed to play video on retry. Failing.")
        closeActivityWithPlaybackError()
    }

    private fun closeActivityWithPlaybackError() {
        metricsRecorder.recordEvent(VIDEO_PLAY_FAILED, EventChannel.VIDEO_EVENT)
        finish()
    }

    private fun handleNoNetworkError() {
        if (!Connectivity.isConnected(applicationContext)) {
            networkConnectivityMonitor.onStrictError()
            metricsRecorder.recordEvent(VIDEO_PLAY_ERROR_NO_NETWORK, EventChannel.OPERATIONAL)
        }
    }
}
