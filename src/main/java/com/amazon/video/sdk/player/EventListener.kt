package com.amazon.video.sdk.player

/**
 * Callback for a [PlayerEvent] registered with [Player.on], [Player.once] or [Player.off].
 */
interface EventListener<in E : PlayerEvent> {
    fun on(event: E)
}
