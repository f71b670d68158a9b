package com.amazon.video.sdk.player

/**
 * State of the loaded content: Waiting while it loads or buffers, Ready when it can play.
 */
enum class ContentState {
    Waiting,
    Ready,
}
