/*
 * Drives one VideoPresentation at a time through load, play, pause, seek and unload, and keeps the
 * state that the Player interface reports. Engine callbacks arrive on the listener objects and go
 * through setPlaybackState, setContentState and onPlaybackError, which update the volatile fields
 * and emit PlayerEvents. The registrations list is the shared link to clients: emit walks it,
 * matches each entry by event class and drops once-entries before calling them. load is allowed
 * only when idle or in error, and unload resets the per-presentation fields, features and proxy so
 * the next load starts clean.
 */
package com.amazon.video.sdk.player

import android.app.Activity
import com.amazon.atvplaybackdevice.types.ConsumptionType
import com.amazon.atvplaybackdevice.types.VideoMaterialType
import com.amazon.avod.media.AudioFormat
import com.amazon.avod.media.MediaQuality
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.ads.AdClip
import com.amazon.avod.media.ads.AdEnabledVideoEventListener
import com.amazon.avod.media.ads.AdEnabledVideoPresentation
import com.amazon.avod.media.ads.internal.EmptyAdPlan
import com.amazon.avod.media.error.MediaErrorCode
import com.amazon.avod.media.framework.error.MediaException
import com.amazon.avod.media.playback.PlaybackDataSource
import com.amazon.avod.media.playback.VideoOptions
import com.amazon.avod.media.playback.VideoPresentation
import com.amazon.avod.media.playback.VideoPresentationEventListener
import com.amazon.avod.media.playback.VideoPresentationFactory
import com.amazon.avod.media.playback.VideoRenderingSettings
import com.amazon.avod.media.playback.VideoSpecification
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackDisplayContext
import com.amazon.avod.playback.PlaybackAdStateChangeListener
import com.amazon.avod.playback.PlaybackBufferEventType
import com.amazon.avod.playback.PlaybackEventContext
import com.amazon.avod.playback.PlaybackSessionBufferEventListener
import com.amazon.avod.playback.PlaybackStateEventListener
import com.amazon.avod.playback.PlaybackTimeDataEventListener
import com.amazon.avod.playback.core.PlaybackIdentity
import com.amazon.avod.playbackresource.PlaybackCacheRequest
import com.amazon.avod.playbackresource.PlaybackItemCache
import com.amazon.avod.util.DLog
import com.amazon.avod.util.SyeConfig
import com.amazon.avod.xray.XRayPlaybackMode
import com.amazon.video.sdk.player.error.ErrorType
import com.amazon.video.sdk.player.error.PlaybackError
import com.amazon.video.sdk.player.error.PlaybackErrorImpl
import com.amazon.video.sdk.player.timeline.PlayableRangeData
import com.amazon.video.sdk.player.timeline.TimeData
import com.amazon.video.sdk.player.timeline.TimeDataImpl
import com.amazon.video.sdk.player.timeline.Timeline
import com.amazon.video.sdk.player.timeline.TimelineDelegate
import com.amazon.video.sdk.player.videopreviewasset.VideoPreviewAssetFeature
import com.amazon.video.sdk.player.videopreviewasset.VideoPreviewAssetFeatureImpl
import com.amazon.video.sdk.stream.StreamFeature
import com.amazon.video.sdk.stream.StreamFeatureImpl
import com.google.common.base.Preconditions
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's [Player]. Each load asks the media system's [VideoPresentationFactory] for a
 * [VideoPresentation], renders it into the config's overlay view and turns the engine's callbacks
 * into [PlayerEvent]s. Playback commands and positions go through a [VideoPlayerProxy], so during
 * an ad clip they reach the clip's player. The stream and preview features follow the
 * presentation: prepared with it, terminated with it.
 */
class PlayerImpl @JvmOverloads constructor(
    private val config: PlayerConfig,
    private val videoPresentationFactory: VideoPresentationFactory,
    private val timelineDelegate: TimelineDelegate = TimelineDelegate()
) : Player {
    /**
     * Features are built once per player and outlive loads; the ones bound to a presentation are
     * reached through sessionLifecycles.
     */
    private val streamFeature = StreamFeatureImpl(config)
    private val volumeFeature = VolumeFeatureImpl()
    private val videoPreviewAssetFeature = VideoPreviewAssetFeatureImpl(config)
    /**
     * The proxy is the single target of start, pause, seek and position reads, so the same calls
     * reach an ad clip's player while one plays.
     */
    private val videoPlayerProxy = VideoPlayerProxy()
    /**
     * Only these two features get onPrepared and onTerminate; the volume feature is wired
     * separately through its experience controller.
     */
    private val sessionLifecycles: List<PlaybackSessionLifecycle> = listOf(streamFeature, videoPreviewAssetFeature)

    /**
     * Copy-on-write lets emit iterate while callbacks add or remove registrations, including the
     * once-removal inside the loop, without a ConcurrentModificationException; each loop sees the
     * list as it was when it began.
     */
    private val registrations = CopyOnWriteArrayList<Registration>()

    /**
     * Volatile makes each write visible to other threads, but these fields are not updated
     * together under a lock, so a read of several of them can mix old and new values.
     */
    @Volatile private var videoPresentation: VideoPresentation? = null
    @Volatile private var content: ContentConfig? = null
    @Volatile private var timeline: Timeline? = null
    @Volatile private var playbackState = PlaybackState.Idle
    @Volatile private var contentState = ContentState.Waiting
    @Volatile private var playerError: PlaybackError? = null
    @Volatile private var contentError: PlaybackError? = null
    /**
     * Gates play, pause, seek and getCurrentTime; it becomes true in onPrepared and false in
     * unload.
     */
    @Volatile private var isPrepared = false
    /**
     * Set by play and cleared by pause, so a play asked for before the content is prepared starts
     * it once it is.
     */
    @Volatile private var playWhenPrepared = false

    /**
     * One instance serves every load: load adds it to the proxy, and each ad clip start hands it
     * to the proxy again.
     */
    private val adStateChangeListener = PlaybackAdStateChangeListenerImpl()

    /**
     * Callbacks not overridden here go to AbstractVideoPresentationEventListener; only prepared,
     * completion and error are acted on.
     */
    private val presentationEventListener = object : VideoPresentationEventListener by AbstractVideoPresentationEventListener {
        override fun onPrepared(presentation: VideoPresentation?, dataSource: PlaybackDataSource?) {
            // Reads the field, not the argument, so an onPrepared that arrives after unload
            // cleared the field does nothing.
            val prepared = videoPresentation ?: return
            sessionLifecycles.forEach { it.onPrepared(prepared) }
            volumeFeature.setPlaybackExperienceController(prepared.player.playbackExperienceController)
            // isPrepared and the timeline are set before the Ready events go out, so a listener
            // reacting to them can already read positions and the timeline.
            isPrepared = true
            updateTimeline(prepared)
            setPlaybackState(PlaybackState.Ready)
            setContentState(ContentState.Ready)
            // Honors a play() made while loading, as start() does by calling play right after
            // load.
            if (playWhenPrepared) {
                videoPlayerProxy.start()
            }
        }

        override fun onCompletion(presentation: VideoPresentation?) {
            // Only an event; the playback state is left as it was.
            emit(PlayerEvent.TimelineEnded)
        }

        override fun onError(presentation: VideoPresentation?, errorCode: MediaErrorCode?) {
            onPlaybackError(errorCode)
        }
    }

    private val stateEventListener = object : PlaybackStateEventListener {
        override fun onStart(eventContext: PlaybackEventContext?) = setPlaybackState(PlaybackState.Playing)

        override fun onResume(eventContext: PlaybackEventContext?) = setPlaybackState(PlaybackState.Playing)

        override fun onPause(eventContext: PlaybackEventContext?) = setPlaybackState(PlaybackState.Paused)

        // A stop changes no state; in the code shown, Idle is set only by unload.
        override fun onStop(eventContext: PlaybackEventContext?) = Unit

        // Content stays Waiting from seek start until onSeekEnd reports it Ready.
        override fun onSeekStart(seekTimePosition: TimeSpan?, eventContext: PlaybackEventContext?) =
            setContentState(ContentState.Waiting)

        override fun onSeekEnd(eventContext: PlaybackEventContext?) = setContentState(ContentState.Ready)
    }

    private val bufferEventListener = object : PlaybackSessionBufferEventListener by AbstractPlaybackSessionBufferEventListener {
        // Buffering toggles only the content state; the playback state keeps its value while
        // waiting.
        override fun onBufferStart(type: PlaybackBufferEventType?, playbackEventContext: PlaybackEventContext?, bufferingAnalysis: String?) =
            setContentState(ContentState.Waiting)

        override fun onBufferEnd(type: PlaybackBufferEventType?, playbackEventContext: PlaybackEventContext?) =
            setContentState(ContentState.Ready)
    }

    /**
     * Each time-data callback emits the position read at that moment through getCurrentTime.
     */
    private val timeDataEventListener = PlaybackTimeDataEventListener { emit(PlayerEvent.TimeDataChange(getCurrentTime())) }

    /**
     * Ad events go to the proxy; when a clip begins, the proxy swaps in the clip's player and
     * follows its ad state with [adStateChangeListener].
     */
    private val adEventListener = object : AdEnabledVideoEventListener by videoPlayerProxy {
        override fun onBeginAdClip(adClip: AdClip) {
            videoPlayerProxy.onBeginAdClip(adClip, adStateChangeListener)
        }
    }

    /**
     * Null before the first prepare completes and again after unload.
     */
    override fun getTimeline(): Timeline? = timeline

    override fun getStreamFeature(): StreamFeature = streamFeature

    /**
     * No ad playback feature is offered.
     */
    override fun getAdPlaybackFeature(): AdPlaybackFeature? = null

    override fun getVolumeFeature(): VolumeFeature = volumeFeature

    override fun getVideoPreviewAssetFeature(): VideoPreviewAssetFeature = videoPreviewAssetFeature

    override fun <E : PlayerEvent> on(event: Class<E>, callback: EventListener<E>) {
        // Duplicates are kept: registering the same callback twice makes it run twice per event.
        registrations.add(Registration(event, callback, false))
    }

    override fun <E : PlayerEvent> once(event: Class<E>, callback: EventListener<E>) {
        registrations.add(Registration(event, callback, true))
    }

    override fun <E : PlayerEvent> off(event: Class<E>, callback: EventListener<E>) {
        // Removes every entry of this callback under exactly this class, whether added by on or
        // once; entries under a supertype or subtype stay.
        registrations.removeAll { it.event == event && it.callback == callback }
    }

    /**
     * VOD positions are content milliseconds with the range 0 to the duration; live positions are
     * epoch milliseconds within the live window. Before anything is loaded, position 0.
     */
    override fun getCurrentTime(): TimeData {
        // Example: a VOD title prepared 40 s into a 120 s stream gives position 40000 with range 0
        // to 120000, in the video type's unit.
        val loaded = content ?: return UNSET_TIME_DATA
        if (!isPrepared) {
            return UNSET_TIME_DATA
        }
        val unit = loaded.videoType.timeUnit
        if (loaded.videoType.isLive) {
            // The controller may be null, which leaves both live window ends null, meaning not
            // known yet.
            val controller = videoPlayerProxy.playbackExperienceController
            return TimeDataImpl(
                unit,
                videoPlayerProxy.currentPositionUTC,
                PlayableRangeData(unit, controller?.liveTimeWindowStartMillis, controller?.liveTimeWindowEndMillis)
            )
        }
        return TimeDataImpl(unit, videoPlayerProxy.currentPosition, PlayableRangeData(unit, 0L, videoPlayerProxy.duration))
    }

    override fun getPlaybackState(): PlaybackState = playbackState

    override fun getError(): PlaybackError? = playerError

    override fun getContentError(): PlaybackError? = contentError

    override fun getContentState(): ContentState = contentState

    override fun load(content: ContentConfig) {
        // Throws IllegalStateException while Ready, Playing or Paused; callers must unload first.
        Preconditions.checkState(
            playbackState == PlaybackState.Idle || playbackState == PlaybackState.Error,
            "Content can only be loaded when idle or after an error, the player is %s", playbackState
        )
        // From Error, this terminates any presentation left by the failed load and emits
        // PlaybackStateChange(Idle).
        unload()
        this.content = content
        // contentState is not reset by unload, so this emits Waiting only if the previous content
        // reached Ready.
        setContentState(ContentState.Waiting)

        // A null duration asks for the whole title; withSyeUrls may add Sye data for live titles.
        val presentation = videoPresentationFactory.newVideoPresentation(
            withSyeUrls(content, createVideoSpec(content, null)), null, VideoOptions.newDefaultOptions())
        if (presentation == null) {
            DLog.errorf("No video presentation for title %s", content.titleId)
            // Reported with no code, so isErrorCodeFatal(null) decides whether this becomes an
            // Error state; content stays set either way.
            onPlaybackError(null)
            return
        }
        // Listeners are attached before prepareAsync is called, so callbacks raised while
        // preparing reach them.
        videoPresentation = presentation
        videoPlayerProxy.initialize(presentation.player)
        videoPlayerProxy.addListener(adStateChangeListener)
        presentation.setListener(presentationEventListener)
        presentation.player.addListener(stateEventListener)
        presentation.player.addListener(bufferEventListener)
        presentation.player.addListener(timeDataEventListener)
        (presentation as? AdEnabledVideoPresentation)?.setAdEventListener(adEventListener)
        try {
            // Playback is launched before the prepare asks for the title's URLs, so they are asked
            // for as streaming (a refusal reaches the player) and not as pre-caching.
            presentation.player.notifyUserLaunchedPlayback()
            presentation.prepareAsync()
            // The player takes rendering settings only once prepared with the specification.
            presentation.setRenderingSettings(VideoRenderingSettings(config.overlayView, config.additionalConfigs.systemUiFlags))
            // The display context gets an Activity only when config.context is one, otherwise
            // null.
            PlaybackDisplayContext.getInstance().setPlaybackDisplay(config.context as? Activity, config.overlayView)
        } catch (e: MediaException) {
            DLog.exceptionf(e, "Failed to prepare title %s", content.titleId)
            // The presentation stays assigned after a failure, so the next load's unload still
            // terminates it.
            onPlaybackError(e.errorCode?.externalCode)
        }
    }

    override fun play() {
        // The flag is set even before preparing, so onPrepared starts playback; while Playing,
        // start is not called again.
        playWhenPrepared = true
        if (isPrepared && playbackState != PlaybackState.Playing) {
            videoPlayerProxy.start()
        }
    }

    override fun pause() {
        // Before preparing, pause only cancels a pending play.
        playWhenPrepared = false
        if (isPrepared) {
            videoPlayerProxy.pause()
        }
    }

    override fun start(content: ContentConfig) {
        // If load throws because the player is busy, play is not reached.
        load(content)
        play()
    }

    /**
     * Live positions are epoch milliseconds, VOD positions content milliseconds.
     */
    override fun seek(position: Long) {
        // Seeks before preparing are dropped, not queued.
        if (!isPrepared) {
            return
        }
        // Null content counts as VOD here, though isPrepared is false in that case anyway.
        if (content?.videoType?.isLive == true) {
            videoPlayerProxy.seekToUTC(position)
        } else {
            videoPlayerProxy.seekTo(position)
        }
    }

    /**
     * Terminates the loaded presentation, if any, and takes the player back to idle. Listeners
     * stay registered.
     */
    override fun unload() {
        // The field is cleared first, so a late onPrepared for this presentation returns early.
        val presentation = videoPresentation
        videoPresentation = null
        isPrepared = false
        playWhenPrepared = false
        if (presentation != null) {
            // Features and the volume controller are detached and the listeners removed before the
            // presentation is terminated.
            sessionLifecycles.forEach { it.onTerminate() }
            volumeFeature.setPlaybackExperienceController(null)
            presentation.player.removeListener(stateEventListener)
            presentation.player.removeListener(bufferEventListener)
            presentation.player.removeListener(timeDataEventListener)
            videoPlayerProxy.destroy()
            presentation.terminate(false)
        }
        // playerError and contentError are not cleared, so getError and getContentError keep the
        // last fatal error after unloading.
        content = null
        timeline = null
        // Emits Idle only if the state was not already Idle.
        setPlaybackState(PlaybackState.Idle)
    }

    override fun destroy() {
        unload()
        // Registrations are cleared after unload, so listeners still receive the Idle change it
        // emits.
        registrations.clear()
    }

    /**
     * While the Sye player is on, a live title's playback resources (which then carry its Sye URLs)
     * put the Sye URLs and the channel's VCID on the specification, so the presentation factory can
     * pick the Sye player.
     */
    private fun withSyeUrls(content: ContentConfig, spec: VideoSpecification): VideoSpecification {
        // Example: a VOD title, or a live title with the Sye player off, gets the specification
        // back unchanged.
        if (!content.videoType.isLive || !SyeConfig.getInstance().isPlayerEnabled) {
            return spec
        }
        val request = PlaybackCacheRequest(content.titleId, VideoMaterialType.LiveStreaming,
            PlaybackIdentity.getInstance().householdInfo.currentUser.get(), ConsumptionType.Streaming, XRayPlaybackMode.PLAYBACK)
        // When the cache gives no resources for the request, the specification is returned as is.
        val resources = PlaybackItemCache.getInstance().getResources(request).orNull() ?: return spec
        return VideoSpecification.newBuilder(spec).setSyeUrls(resources.syeUrls.orNull()).setVCID(resources.titleId).build()
    }

    private fun updateTimeline(presentation: VideoPresentation) {
        // Presentations without ad support pass EmptyAdPlan, so timelineDelegate gets a plan in
        // both cases.
        val adPlan = (presentation as? AdEnabledVideoPresentation)?.adPlan ?: EmptyAdPlan.INSTANCE
        val newTimeline = timelineDelegate.updateTimeline(presentation, adPlan)
        timeline = newTimeline
        // Emitted on every prepare, even if the new timeline equals the old one.
        emit(PlayerEvent.TimelineChange(newTimeline))
    }

    /**
     * Fatal errors stop playback: content errors become the content error, the others the player
     * error. Codes that are not fatal are only logged.
     */
    private fun onPlaybackError(errorCode: MediaErrorCode?) {
        if (!PlaybackErrorImpl.isErrorCodeFatal(errorCode)) {
            DLog.warnf("Ignoring non-fatal playback error %s", errorCode)
            return
        }
        val error = PlaybackErrorImpl(errorCode, config.context)
        // The Error state is emitted before the error fields are set, so a PlaybackStateChange
        // listener that reads getError or getContentError still gets the earlier value.
        setPlaybackState(PlaybackState.Error)
        // Each fatal error fills one field: contentError for content errors, playerError for all
        // other types.
        if (error.errorType == ErrorType.ContentError) {
            contentError = error
            emit(PlayerEvent.ContentError(error))
        } else {
            playerError = error
            emit(PlayerEvent.PlayerError(error))
        }
    }

    private fun setPlaybackState(state: PlaybackState) {
        // Repeated states emit nothing: onStart followed by onResume gives a single Playing event.
        if (playbackState != state) {
            playbackState = state
            emit(PlayerEvent.PlaybackStateChange(state))
        }
    }

    private fun setContentState(state: ContentState) {
        if (contentState != state) {
            contentState = state
            emit(PlayerEvent.ContentStateChange(state))
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun emit(event: PlayerEvent) {
        // A once-entry is removed before its callback runs, so an event emitted from inside that
        // callback does not reach it again.
        for (registration in registrations) {
            // isInstance lets an entry registered for a supertype receive events of all its
            // subtypes.
            if (registration.event.isInstance(event)) {
                if (registration.once) {
                    registrations.remove(registration)
                }
                (registration.callback as EventListener<PlayerEvent>).on(event)
            }
        }
    }

    /**
     * The class is kept as given, and off compares it by equality, so removal needs the exact
     * class used to register.
     */
    private class Registration(val event: Class<*>, val callback: EventListener<*>, val once: Boolean)

    /**
     * Follows the state of an ad clip's player while it plays.
     */
    inner class PlaybackAdStateChangeListenerImpl : PlaybackAdStateChangeListener {
        override fun onAdPlaybackLoaded() = setContentState(ContentState.Ready)

        override fun onAdPlaybackPlaying() = setPlaybackState(PlaybackState.Playing)

        override fun onAdPlaybackPaused() = setPlaybackState(PlaybackState.Paused)

        /**
         * The end of a clip changes neither state.
         */
        override fun onAdPlaybackCompleted() = Unit
    }

    /**
     * In createVideoSpec, a null content position starts at 0 ms and liveLookbackSec 30 becomes a
     * 30000 ms look-back (null gives 0); load always passes a null duration.
     */
    companion object {
        /**
         * Returned before load or prepare; only position 0 is set, and the other fields take
         * TimeDataImpl's defaults.
         */
        private val UNSET_TIME_DATA: TimeData = TimeDataImpl(currentPosition = 0L)

        /**
         * The engine's specification of a title: stereo at the highest quality, from the
         * content's position (milliseconds, 0 when not given). [duration] is how much of the
         * title is wanted (caching) or null for all of it.
         */
        fun createVideoSpec(content: ContentConfig, duration: TimeSpan?): VideoSpecification =
            VideoSpecification.newBuilder()
                .setTitleId(content.titleId)
                .setPlaybackToken(content.playbackToken)
                .setContentType(toPlayersContentType(content.videoType))
                .setStartTime(TimeSpan.fromMilliseconds(content.position ?: 0L))
                .setAudioFormat(AudioFormat.STEREO)
                .setMediaQuality(MediaQuality.HIGHEST)
                .setDuration(duration)
                .setLiveLookBackMillis(java.util.concurrent.TimeUnit.SECONDS.toMillis(content.liveLookbackSec ?: 0L))
                .build()
    }
}
