package com.amazon.video.sdk.player.timeline

/**
 * One part of a [Timeline]; start and end are null where they are not known (live).
 */
interface TimelineItem {
    val timeUnit: TimeUnit

    val startTime: Long?

    val endTime: Long?

    val contentInfo: ContentInfo
}
