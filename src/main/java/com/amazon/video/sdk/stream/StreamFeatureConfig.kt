package com.amazon.video.sdk.stream

/**
 * Streams the [StreamFeature] picks first, in order of preference.
 */
interface StreamFeatureConfig {
    val preferredAudioStreams: List<AudioStreamMatcher>

    val preferredTimedTextStreams: List<TimedTextStreamMatcher>
}
