package com.amazon.video.sdk.player.timeline

import com.amazon.video.sdk.player.timeline.metadata.ContentMetadata

/**
 * @property titleId Provides the title identifier for [Timeline] items.
 *   - For ADVERTISEMENTs, this would be set to the clip Id.
 *   - For FEATURE, this would be set to the titleId of the feature.
 * @property contentType The [ContentType] to which the timeline item belongs.
 *   - For ADVERTISEMENT metadata, only the [ContentType.ADVERTISEMENT] value is allowed.
 *   - For FEATURE metadata, only the [ContentType.FEATURE] value is allowed.
 * @property metadata The content or ad specific [ContentMetadata] for the [Timeline] item.
 */
data class ContentInfoData(
    override val titleId: String,
    override val contentType: ContentType,
    override val metadata: ContentMetadata? = null
) : ContentInfo
