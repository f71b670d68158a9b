package com.amazon.video.sdk.stream

/**
 * Describes a wanted stream; a stream matches when its language (and kind) is the same.
 */
interface StreamMatcher {
    val language: String
}
