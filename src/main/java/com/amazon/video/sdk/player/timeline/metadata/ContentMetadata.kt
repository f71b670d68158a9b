package com.amazon.video.sdk.player.timeline.metadata

/**
 * Marker for metadata of a timeline item, such as [AdMetadata].
 */
interface ContentMetadata
