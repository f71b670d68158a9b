package com.amazon.video.sdk.player.error

/**
 * An error of the player or of its content: a public code, its domain, and string resource ids
 * of a description and of a message for the user.
 */
interface PlaybackError {
    val errorCode: Int

    val errorDomain: ErrorDomain

    val errorDescription: Int

    val errorMessage: Int
}
