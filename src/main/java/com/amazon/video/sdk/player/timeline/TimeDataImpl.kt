package com.amazon.video.sdk.player.timeline

/**
 * Time information for a [Timeline] item.
 *
 * @property unit The [TimeUnit] of the times. The default value is [TimeUnit.CONTENT_MILLIS].
 *   For a [Timeline] that is [isLive][Timeline.isLive], the unit will be of type
 *   [TimeUnit.EPOCH_MILLIS].
 * @property currentPosition Playback position in milliseconds based on [unit]. [ContentType]
 *   property of [contentInfo][TimelineItem.contentInfo] property controls what timespan is used:
 *   - For an ADVERTISEMENT, it is the offset time relative to 0 for the ad being played.
 *   - For a FEATURE, it is the same position relative to the feature content.
 * @property playableRange {@link PlayableRange} time range information about the playable
 *   content for a [Timeline] item. This property is applicable for **all on-demand
 *   assets**, not only for [live-dvr][Timeline.isDvr] assets.
 */
data class TimeDataImpl(
    override val unit: TimeUnit = TimeUnit.CONTENT_MILLIS,
    override val currentPosition: Long,
    override val playableRange: PlayableRange = PlayableRangeData(),
    override val currentTimelineItemIndex: Long = 0,
) : TimeData
