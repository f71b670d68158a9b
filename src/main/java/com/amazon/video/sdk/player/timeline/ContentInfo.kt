package com.amazon.video.sdk.player.timeline

import com.amazon.video.sdk.player.timeline.metadata.ContentMetadata

/**
 * Title and type of a [TimelineItem], with ad metadata for ads.
 */
interface ContentInfo {
    val titleId: String

    val contentType: ContentType

    val metadata: ContentMetadata?
}
