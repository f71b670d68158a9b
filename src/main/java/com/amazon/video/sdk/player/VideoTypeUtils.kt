package com.amazon.video.sdk.player

import com.amazon.avod.media.playback.ContentType
import com.amazon.avod.util.Preconditions2
import com.google.common.base.Preconditions
import com.google.common.collect.ImmutableBiMap
import com.google.common.collect.ImmutableMap
import com.google.common.collect.ImmutableSet

// Content types we recognize & how they map into Players ContentTypes
private val PLAYERS_CONTENT_TYPES = Preconditions2.checkFullKeyMappingWithBlacklist(
    ContentType::class.java,
    ImmutableBiMap.of(
        ContentType.Feature, VideoType.VOD,
        ContentType.LiveStreaming, VideoType.Live),
    ImmutableSet.of(ContentType.Trailer, ContentType.External))
/*
*
* Maps SDK content type to the corresponding Players one
* @param videoType SDK content type
* @return corresponding Players content type
* */
internal fun toPlayersContentType(videoType: VideoType): ContentType {
    // Kotlin already rejects null from Kotlin callers; this check covers calls from Java.
    Preconditions.checkNotNull(videoType, "videoType")
    // Every VideoType is mapped (VOD to Feature, Live to LiveStreaming), so the Feature fallback
    // applies only to an enum value added without a mapping.
    return PLAYERS_CONTENT_TYPES_INVERSE[videoType] ?: ContentType.Feature
}
/**
 * Declared after its use but initialized when the file loads, after PLAYERS_CONTENT_TYPES, which
 * it depends on.
 */
private val PLAYERS_CONTENT_TYPES_INVERSE: Map<VideoType, ContentType> = ImmutableMap.builder<VideoType, ContentType>()
    .putAll(PLAYERS_CONTENT_TYPES.inverse()).build()
