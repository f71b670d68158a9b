/*
 * Turns trickplay images into preview-change events when the player config asks to preload preview
 * assets. Construction creates and initializes a PlaybackTrickplayFeature with an image-loader
 * listener, and onPrepared, requestVideoPreviewAsset and onTerminate forward to it. Each delivered
 * image is wrapped in VideoPreviewAssetData and sent as a VideoPreviewChange to persistent
 * listeners, then to one-time listeners, which are then dropped. When the option is off, every
 * lifecycle and request call does nothing.
 */
package com.amazon.video.sdk.player.videopreviewasset

import android.graphics.drawable.Drawable

import com.amazon.avod.media.playback.VideoPresentation
import com.amazon.avod.util.DLog
import com.amazon.video.sdk.avod.playbackclient.activity.feature.PlaybackTrickplayFeature
import com.amazon.video.sdk.avod.playbackclient.trickplay.TrickplayImageLoader
import com.amazon.video.sdk.player.PlaybackSessionLifecycle
import com.amazon.video.sdk.player.PlayerConfig
import com.amazon.video.sdk.player.videopreviewasset.VideoPreviewAssetEvent.VideoPreviewChange

open class VideoPreviewAssetFeatureImpl constructor(config: PlayerConfig) : VideoPreviewAssetFeature, PlaybackSessionLifecycle {

    /**
     * Callbacks kept across events; filled by on and emptied only through off.
     */
    private val videoPreviewChangeEventListenerSet = mutableSetOf<VideoPreviewAssetEventListener<VideoPreviewAssetEvent.VideoPreviewChange>>()
    /**
     * Callbacks for the next event only; filled by once and cleared after each dispatch.
     */
    private val videoPreviewChangeOneTimeEventListenerSet = mutableSetOf<VideoPreviewAssetEventListener<VideoPreviewAssetEvent.VideoPreviewChange>>()
    /**
     * Handed to the loader only in the enabled branch of init, so events arise only when
     * preloading is on.
     */
    private val trickplayImageLoaderListener = object : TrickplayImageLoader.ImageLoaderListener {
        override fun onImageAvailable(drawable: Drawable) {
            onVideoPreviewEvent(VideoPreviewChange(VideoPreviewAssetData(drawable)), videoPreviewChangeEventListenerSet, videoPreviewChangeOneTimeEventListenerSet)
        }
    }
    /**
     * Guards every use of videoPreviewFeature, which stays uninitialized when disabled; touching
     * it then would throw UninitializedPropertyAccessException.
     */
    private var isEnabled: Boolean
    lateinit var videoPreviewFeature: PlaybackTrickplayFeature

    init {
        // The safe-call chain yields null when features or videoPreviewAsset is missing, and
        // comparing with true treats that null as disabled.
        if (config.features?.videoPreviewAsset?.preloadAssets == true) {
            videoPreviewFeature = PlaybackTrickplayFeature(config.context)
            // Registers the listener at construction, so it is in place before any prepare or
            // request call.
            videoPreviewFeature.initialize(trickplayImageLoaderListener)
            isEnabled = true
        } else {
            DLog.warnf("VideoPreviewAssetFeature is not enabled on the given PlayerConfig")
            isEnabled = false
        }
    }

    // Lifecycle callbacks

    override fun onPrepared(videoPresentation: VideoPresentation) {
        if (isEnabled) {
            videoPreviewFeature.prepareForPlayback(videoPresentation)
        }
    }

    override fun onTerminate() {
        if (isEnabled) {
            videoPreviewFeature.destroy()
        }
    }

    /**
     * Requests a preview image for the given video position.
     * @param currentVideoPosition the video position to request a new image for
     */
    override fun requestVideoPreviewAsset(currentVideoPosition: Long) {
        if (isEnabled) {
            videoPreviewFeature.requestTrickplay(currentVideoPosition)
        }
    }

    private fun <E : VideoPreviewAssetEvent> onVideoPreviewEvent(
        videoPreviewEvent: E,
        playbackEventListenerSet: MutableSet<VideoPreviewAssetEventListener<E>>,
        playbackEventOneTimeListenerSet: MutableSet<VideoPreviewAssetEventListener<E>>
    ) {
        // Iterates a copy so a listener may call on or off during dispatch without a
        // ConcurrentModificationException; a callback in both sets is called twice.
        for (listener in playbackEventListenerSet.toList()) {
            listener.on(videoPreviewEvent)
        }
        for (listener in playbackEventOneTimeListenerSet.toList()) {
            listener.on(videoPreviewEvent)
        }
        // One-time callbacks
        playbackEventOneTimeListenerSet.clear()
    }

    /**
     * Adds the callback to the persistent set, where it stays until off; event classes other than
     * VideoPreviewChange are ignored.
     */
    override fun <E : VideoPreviewAssetEvent> on(event: Class<E>, callback: VideoPreviewAssetEventListener<E>) {
        when (event) {
            VideoPreviewChange::class.java ->
                videoPreviewChangeEventListenerSet.add(callback as VideoPreviewAssetEventListener<VideoPreviewChange>)
            VideoPreviewChange::class.java ->
                videoPreviewChangeOneTimeEventListenerSet.add(callback as VideoPreviewAssetEventListener<VideoPreviewChange>)
        }
    }

    /**
     * Registers for the next VideoPreviewChange only; other event classes are ignored.
     */
    override fun <E : VideoPreviewAssetEvent> once(event: Class<E>, callback: VideoPreviewAssetEventListener<E>) {
        when (event) {
            VideoPreviewChange::class.java ->
                videoPreviewChangeOneTimeEventListenerSet.add(callback as VideoPreviewAssetEventListener<VideoPreviewChange>)
        }
    }

    /**
     * Removes from both sets, so it cancels a registration made by either on or once; an unknown
     * callback changes nothing.
     */
    override fun <E : VideoPreviewAssetEvent> off(event: Class<E>, callback: VideoPreviewAssetEventListener<E>) {
        when (event) {
            VideoPreviewChange::class.java -> {
                videoPreviewChangeEventListenerSet.remove(callback as VideoPreviewAssetEventListener<VideoPreviewChange>)
                videoPreviewChangeOneTimeEventListenerSet.remove(callback as VideoPreviewAssetEventListener<VideoPreviewChange>)
            }
        }
    }
}
