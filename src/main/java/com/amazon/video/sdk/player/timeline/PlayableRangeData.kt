package com.amazon.video.sdk.player.timeline

/**
 * Provides time range information about the content that can be played.
 * @property unit The [TimeUnit] of the start and end times. The default value is
 *   [TimeUnit.CONTENT_MILLIS]. For a [liveStream][LiveTimeline],
 *   the unit will be of the type [TimeUnit.EPOCH_MILLIS].
 * @property start The start time of the playable range in the specified [unit][PlayableRange.unit].
 * @property end The end time of the playable range specified in the same format as the start time.
 */
class PlayableRangeData(
    override val unit: TimeUnit = TimeUnit.CONTENT_MILLIS,
    override val start: Long? = null,
    override val end: Long? = null
) : PlayableRange
