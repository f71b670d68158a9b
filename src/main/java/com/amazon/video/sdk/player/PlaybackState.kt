package com.amazon.video.sdk.player

/**
 * State of the [Player]: nothing loaded (Idle), content prepared (Ready), Playing, Paused, or
 * stopped by an Error.
 */
enum class PlaybackState {
    Idle,
    Ready,
    Playing,
    Paused,
    Error,
}
