package com.amazon.video.sdk.stream

/**
 * Signals events about a streaming.
 */
sealed class StreamEvent {
    /**
     * Event about a change of activeStream in one
     * of the stream groups.
     */
    data class ActiveStreamChange(
        val type: StreamType,
        val activeStream: Stream
    ) : StreamEvent()
}
