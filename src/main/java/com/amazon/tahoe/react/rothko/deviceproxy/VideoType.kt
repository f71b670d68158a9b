package com.amazon.tahoe.react.rothko.deviceproxy

/**
 * The possible video types.
 */
enum class VideoType(val value: String) {
    /**
     * Episode video type
     */
    episode("EPISODE"),

    /**
     * Movie video type
     */
    movie("MOVIE"),

    /**
     * Season video type
     */
    season("SEASON"),

    /**
     * Show video type
     */
    show("SHOW")
}
