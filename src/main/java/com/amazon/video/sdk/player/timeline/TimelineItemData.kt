package com.amazon.video.sdk.player.timeline

/**
 * Provides information about an item within a [Timeline].
 *
 * @property timeUnit The [TimeUnit] for the [startTime] and [endTime] values.
 *   The default value is [TimeUnit.CONTENT_MILLIS]. For [liveStreams][LiveTimeline],
 *   this value will be [TimeUnit.EPOCH_MILLIS].
 * @property startTime The start time of the [Timeline] item in the specified [timeUnit].
 * @property endTime The end time of the [Timeline] item in the specified [timeUnit].
 * @property contentInfo The [ContentInfo] with the type of the [Timeline] item and its metadata.
 */
data class TimelineItemData(
    override val timeUnit: TimeUnit = TimeUnit.CONTENT_MILLIS,
    override val startTime: Long? = null,
    override val endTime: Long? = null,
    override val contentInfo: ContentInfo
) : TimelineItem
