package com.amazon.video.sdk.stream

import com.amazon.avod.media.playback.VideoPresentation
import com.amazon.avod.playback.AudioTrackChangeListener
import com.amazon.avod.util.DLog
import com.amazon.video.sdk.player.PlaybackSessionLifecycle
import com.amazon.video.sdk.player.PlayerConfig
import com.google.common.base.Optional

/**
 * This class provides fine grained control of the audio and timedtext streams during playback.
 */
internal open class StreamFeatureImpl(config: PlayerConfig) :
    StreamFeature,
    PlaybackSessionLifecycle {

    private val context = config.context
    private val overlayView = config.overlayView

    // Stream groups, created once the presentation is prepared
    private var audioStreamGroup: AudioStreamGroupImpl? = null
    private var videoStreamGroup: VideoStreamGroupImpl? = null
    private var timedTextStreamGroup: TimedTextStreamGroupImpl? = null
    private var _videoPresentation: VideoPresentation? = null

    // Players audio listener
    private val audioTrackChangeListener = AudioTrackChangeListenerImpl()

    // Stream events
    private val streamChangeEventListenerSet = mutableSetOf<EventListener<StreamEvent.ActiveStreamChange>>()
    private val streamChangeOneTimeEventListenerSet = mutableSetOf<EventListener<StreamEvent.ActiveStreamChange>>()

    // internal variables
    private var _audioStreamPreferences = config.features?.stream?.preferredAudioStreams ?: emptyList()
    /**
     * Preferences come from the player config and fall back to empty lists when no stream features
     * are configured.
     */
    private var _timedTextStreamPreferences = config.features?.stream?.preferredTimedTextStreams ?: emptyList()

    /**
     * The presentation is stored before the groups are built so the audio listener can rebuild the
     * audio group once a track change completes.
     */
    override fun onPrepared(videoPresentation: VideoPresentation) {
        _videoPresentation = videoPresentation
        // register listener for detecting audio stream change
        videoPresentation.player.addListener(audioTrackChangeListener)

        // Get the initial video streams
        videoStreamGroup = VideoStreamGroupImpl().apply {
            onPrepared(videoPresentation)
        }

        // Get the initial audio streams
        audioStreamGroup = AudioStreamGroupImpl(videoPresentation, _audioStreamPreferences).apply {
            onPrepared(videoPresentation)
        }

        // Get the initial timedtext streams
        timedTextStreamGroup = TimedTextStreamGroupImpl(videoPresentation, context, overlayView, _timedTextStreamPreferences).apply {
            onPrepared(videoPresentation)
        }
    }

    /**
     * The listener is removed before the presentation reference is cleared, since that reference
     * is needed to reach the player.
     */
    override fun onTerminate() {
        _videoPresentation?.player?.removeListener(audioTrackChangeListener)
        _videoPresentation = null
        audioStreamGroup?.onTerminate()
        videoStreamGroup?.onTerminate()
        timedTextStreamGroup?.onTerminate()

        // Clearing the groups makes the getters return null again until the next onPrepared.
        audioStreamGroup = null
        videoStreamGroup = null
        timedTextStreamGroup = null
    }

    /**
     * Audio stream group. Null until [onPrepared] happens.
     */
    override fun getAudioStreams(): AudioStreamGroup? = audioStreamGroup

    /**
     * Video stream group. Null until [onPrepared] happens.
     */
    override fun getVideoStreams(): VideoStreamGroup? = videoStreamGroup

    /**
     * Timed text stream group. Null until [onPrepared] happens.
     */
    override fun getTimedTextStreams(): TimedTextStreamGroup? = timedTextStreamGroup

    /**
     * List of preferred AudioStreamMatchers to specify the audio streams of interest.
     */
    override var audioStreamPreferences: List<AudioStreamMatcher>
        get() = _audioStreamPreferences
        set(streams) {
            // Only the stored list changes. The audio group picks it up on its next rebuild after
            // a successful track change. The timed text group picks it up on the next onPrepared.
            _audioStreamPreferences = streams
        }

    /**
     * List of preferred TimedTextStreamMatchers to select the timedtext streams of interest.
     */
    override var timedTextStreamPreferences: List<TimedTextStreamMatcher>
        get() = _timedTextStreamPreferences
        set(streams) {
            _timedTextStreamPreferences = streams
        }

    /**
     * Selects the given audio [AudioStream] to be played in the stream.
     *
     * @param stream The stream that should be played.
     */
    override fun selectActiveAudioStream(stream: AudioStream) {
        // Before onPrepared the group is null, so the comparison fails and the call reaches the
        // null presentation check below.
        if (stream == audioStreamGroup?.activeStream) {
            DLog.logf("Selected the active audio stream %s, ignoring", stream)
            return
        }
        // No event is sent here. The ActiveStreamChange event for audio comes from the listener
        // once the change completes. Nothing happens before onPrepared.
        _videoPresentation?.let { videoPresentation ->
            videoPresentation.player.playbackExperienceController?.changeAudio(
                stream.id,
                null,
                stream.language,
                videoPresentation.specification.isLiveStream
            )
        }
    }

    /**
     * Selects the given timed text [TimedTextStream] to be played in the stream.
     *
     * @param stream The stream that should be played.
     */
    override fun selectActiveTimedTextStream(stream: TimedTextStream) {
        if (stream == timedTextStreamGroup?.activeStream) {
            DLog.logf("Selected the active timed stream %s, ignoring", stream)
            return
        }
        // Unlike audio, the timed text change is applied directly and the event is sent right
        // away. Nothing happens when no group exists.
        timedTextStreamGroup?.let {
            it.selectActiveTimedTextStream(stream)
            // invoke the event callbacks
            onStreamEvent(
                StreamEvent.ActiveStreamChange(StreamType.TimedText, stream),
                streamChangeEventListenerSet,
                streamChangeOneTimeEventListenerSet
            )
        }
    }

    /**
     * The when branch limits this cast to ActiveStreamChange. Other event classes are ignored, and
     * because listeners are kept in a set, adding a callback twice has no effect.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <E : StreamEvent> on(event: Class<E>, callback: EventListener<E>) {
        when (event) {
            StreamEvent.ActiveStreamChange::class.java -> streamChangeEventListenerSet.add(callback as EventListener<StreamEvent.ActiveStreamChange>)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <E : StreamEvent> once(event: Class<E>, callback: EventListener<E>) {
        when (event) {
            StreamEvent.ActiveStreamChange::class.java -> streamChangeOneTimeEventListenerSet.add(callback as EventListener<StreamEvent.ActiveStreamChange>)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <E : StreamEvent> off(event: Class<E>, callback: EventListener<E>) {
        when (event) {
            StreamEvent.ActiveStreamChange::class.java -> {
                // A callback may be in either set, so both are cleared of it.
                streamChangeEventListenerSet.remove(callback as EventListener<StreamEvent.ActiveStreamChange>)
                streamChangeOneTimeEventListenerSet.remove(callback as EventListener<StreamEvent.ActiveStreamChange>)
            }
        }
    }

    /**
     * Persistent listeners run first, then one-time listeners, which are then dropped. A callback
     * added with both on and once runs twice.
     */
    private fun <E : StreamEvent> onStreamEvent(
        event: E,
        listenerSet: MutableSet<EventListener<E>>,
        oneTimeListenerSet: MutableSet<EventListener<E>>
    ) {
        // invoke the event callbacks
        listenerSet.toList().forEach {
            it.on(event)
        }
        oneTimeListenerSet.toList().forEach {
            it.on(event)
        }
        oneTimeListenerSet.clear()
    }

    inner class AudioTrackChangeListenerImpl : AudioTrackChangeListener {
        /**
         * A notification to indicate that an audio track has started changing.
         *
         * @param currentTrackId the current audio track id
         * @param desiredTrackId the audio track id being changed to
         */
        override fun onAudioTrackChangeStarted(
            currentTrackId: Optional<String>,
            desiredTrackId: Optional<String>
        ) {
            DLog.logf("Started audio track change from %s to %s", currentTrackId.orNull(), desiredTrackId.orNull())
        }

        /**
         * A notification to indicate that an audio track change has ended, either been a
         * success or failure.
         *
         * @param status Result of audio track change
         *
         */
        override fun onAudioTrackChangeCompleted(status: AudioTrackChangeListener.Status) {
            // A successful change rebuilds the audio group so its active stream and current
            // preferences match the player.
            if (status == AudioTrackChangeListener.Status.SUCCESS) {
                DLog.logf("Changed audio track change complete")
                // change in audio stream, recreate a audio stream group
                _videoPresentation?.let {
                    audioStreamGroup = AudioStreamGroupImpl(it, _audioStreamPreferences)
                    // notify the prepare of new group
                    audioStreamGroup?.onPrepared(it)
                }
                // notify the client of new stream
                audioStreamGroup?.let {
                    onStreamEvent(
                        StreamEvent.ActiveStreamChange(StreamType.Audio, it.activeStream),
                        streamChangeEventListenerSet,
                        streamChangeOneTimeEventListenerSet
                    )
                }
            } else DLog.warnf("Failed to change audio track change")
        }
    }
}
