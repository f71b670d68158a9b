package com.amazon.video.sdk.player.error

/**
 * Whether an error is about the loaded content (ContentError) or about the player (PlayerError).
 */
enum class ErrorType {
    ContentError,
    PlayerError,
}
