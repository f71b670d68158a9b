package com.amazon.video.sdk.stream

/**
 * Callback for a [StreamEvent] registered with the [StreamFeature].
 */
interface EventListener<in E : StreamEvent> {
    fun on(event: E)
}
