package com.amazon.video.sdk.stream

/**
 * A [StreamGroup] of the audio streams of a title.
 */
interface AudioStreamGroup : StreamGroup<AudioStream>
