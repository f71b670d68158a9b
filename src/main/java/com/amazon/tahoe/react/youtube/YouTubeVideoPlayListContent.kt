package com.amazon.tahoe.react.youtube

/**
 * Simple object to abstract items used in a YouTube playlist
 */
data class YouTubeVideoPlayListContent(var uri: String, var thumbnail: String)
