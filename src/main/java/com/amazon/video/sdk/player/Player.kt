package com.amazon.video.sdk.player

import com.amazon.video.sdk.Feature
import com.amazon.video.sdk.player.error.PlaybackError
import com.amazon.video.sdk.player.timeline.TimeData
import com.amazon.video.sdk.player.timeline.Timeline
import com.amazon.video.sdk.player.videopreviewasset.VideoPreviewAssetFeature
import com.amazon.video.sdk.stream.StreamFeature

/**
 * Basic Player interface with simplified playback control.
 * Player API works compositionally with features to aggregate more capability
 */
interface Player : Feature
{
    /**
     * Retrieves the [Timeline] object that represents the state of this object as it is used to
     * play content. Used to identify available content (regular and ad content) and playback state
     * of the player.
     *
     * @return the [Timeline] or null if [load] has not been called.
     */
    fun getTimeline(): Timeline?

    /**
     * Retrieves the [StreamFeature] for this object allowing control and observation of playback
     * state for streams.  The default object returned will be an UnsupportedStreamFeature.
     * If stream features are required, ensure the StreamFeature is injected into the Application
     * Builder.
     *
     * With this object you can:
     * - [setBitrateRange]: set / unset downloadable bitrate limits
     * - [getStreamType]: observe stream type (LIVE, DVR/Timeshift, VOD)
     * - [getPlaybackStreamMetadataCollection]: list available streams and associated metadata
     */
    fun getStreamFeature(): StreamFeature

    /**
     * Retrieves the [AdPlaybackFeature] object that represents the state of this object
     * if it is used to play addable ad content.
     *
     * With this object you can:
     * - [getCurrentAd]: check if an ad is playing.
     * - [skipCurrentAd]: to initiated ad skipping if available.
     *
     * @return the [AdPlaybackFeature] or null if [load] has not been called
     */
    fun getAdPlaybackFeature(): AdPlaybackFeature?

    /**
     * Register a typed [EventListener]
     */
    fun <E : PlayerEvent> on(event: Class<E>, callback: EventListener<E>)

    /**
     * Unregister a typed [EventListener]
     */
    fun <E : PlayerEvent> off(event: Class<E>, callback: EventListener<E>)

    /**
     * Register a typed [EventListener]. The event listener can only be triggered once, after which
     * it is unregistered.
     */
    fun <E : PlayerEvent> once(event: Class<E>, callback: EventListener<E>)

    /**
     * Get current playback time
     *
     * @return [TimeData] with current time or UNSET
     */
    fun getCurrentTime(): TimeData

    /**
     * Get current playback state
     */
    fun getPlaybackState(): PlaybackState

    /**
     * Get current player error
     *
     * @return Current [PlaybackError] if any, else null
     */
    fun getError(): PlaybackError?

    /**
     * Load content config to prepare to start playback. Player state must be one of
     * [PlaybackState.IDLE, PlaybackState.ERROR]
     *
     * @param content Content config to load
     */
    fun load(content: ContentConfig)

    /**
     * Calling this method starts playback. Playback will begin as soon as the player reaches
     * [PlaybackState.READY]
     */
    fun play()

    /**
     * Calling this method pauses playback.
     */
    fun pause()

    /**
     * Start playback for a piece of content
     *
     * @param content Content config to be loaded
     */
    fun start(content: ContentConfig)

    /**
     * Seek the playback to the given position
     *
     * @param position position to seek
     */
    fun seek(position: Long)

    /**
     * StopPlayback a piece of content
     */
    fun unload()

    /**
     * Destroy the Player. This is usually called on shutdown or release, and after this call
     * [Player] objects are not usable. State and event listeners might not be retained. Events
     * or state. Best practice is to not make any further Player calls after this, or on the same
     * instance to get a new instance.
     */
    fun destroy()

    /**
     * @return [PlaybackError]
     */
    fun getContentError(): PlaybackError?

    /**
     * @return Content state for the instance playing the content
     */
    fun getContentState(): ContentState

    /**
     * Retrieves the [VolumeFeature] for this object to get/ set muted state.
     */
    fun getVolumeFeature(): VolumeFeature

    /**
     * Retrieves the [VideoPreviewAssetFeature] for this object to retrieve video preview assets
     * for corresponding playback token.
     */
    fun getVideoPreviewAssetFeature(): VideoPreviewAssetFeature
}
