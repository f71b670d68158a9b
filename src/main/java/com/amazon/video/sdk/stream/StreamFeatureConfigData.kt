package com.amazon.video.sdk.stream

/**
 * Holds the configuration for stream selection elements.
 */
internal data class StreamFeatureConfigData(
    override val preferredAudioStreams: List<AudioStreamMatcher> = emptyList(),
    override val preferredTimedTextStreams: List<TimedTextStreamMatcher> = emptyList(),
) : StreamFeatureConfig
