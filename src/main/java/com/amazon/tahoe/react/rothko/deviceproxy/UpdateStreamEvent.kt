package com.amazon.tahoe.react.rothko.deviceproxy

/**
 * The possible update stream events.
 */
enum class UpdateStreamEvent(val value: String) {
    /**
     * Event sent when user starts playing video
     */
    start("START"),

    /**
     * Event sent when user resumes playing video
     */
    play("PLAY"),

    /**
     * Event sent when user pauses video
     */
    pause("PAUSE"),

    /**
     * Event sent when user stops video
     */
    stop("STOP")
}
