package com.amazon.video.sdk.stream

import com.amazon.video.sdk.player.PlayerFeature

/**
 * Feature to inspect and select streams among
 * audio, video and timed text content.
 */
interface StreamFeature : PlayerFeature {
    fun getVideoStreams(): VideoStreamGroup?
    fun getAudioStreams(): AudioStreamGroup?
    fun getTimedTextStreams(): TimedTextStreamGroup?

    var timedTextStreamPreferences: List<TimedTextStreamMatcher>
    /**
     * Matchers in priority order. A language-and-subtype match on any entry beats a language-only
     * match; without either, the default track, then the first track, is chosen.
     */
    var audioStreamPreferences: List<AudioStreamMatcher>

    fun selectActiveAudioStream(stream: AudioStream)

    fun selectActiveTimedTextStream(stream: TimedTextStream)

    /**
     * Register a listener for a stream event.
     */
    fun <E : StreamEvent> on(event: Class<E>, callback: EventListener<E>)
    /**
     * Register a listener once for a specific stream
     * event. The listener will only be called once.
     */
    fun <E : StreamEvent> once(event: Class<E>, callback: EventListener<E>)
    /**
     * Unregister a listener from a stream event that was
     * previously registered.
     */
    fun <E : StreamEvent> off(event: Class<E>, callback: EventListener<E>)
}
