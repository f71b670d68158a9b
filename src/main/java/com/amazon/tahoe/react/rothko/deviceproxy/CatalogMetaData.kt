package com.amazon.tahoe.react.rothko.deviceproxy

/**
 * As built by PlaybackResourceService, ancestors and seasonTitle are either both null or both set.
 */
data class CatalogMetaData (
    /** Video Metadata for current video */
    val videoMetadata: VideoMetadata?,
    /** List of VideoMetadata for ancestor node videos in the family tree of a TV Show */
    val ancestors: ArrayList<VideoMetadata>?,
    /** title of the show from ancestors list */
    val seasonTitle: String?)
