/*
 * Builds a Timeline of items from a VideoPresentation and an AdPlan. It picks either an on-demand
 * layout or a single live item. updateTimeline is the only entry point, and it returns an empty
 * timeline when there is no presentation. The on-demand layout puts feature slices, timed in
 * content milliseconds, between ad-clip items whose times start at zero for each clip, so the list
 * follows play order. The live layout holds one feature item in epoch milliseconds.
 */
package com.amazon.video.sdk.player.timeline

import com.amazon.avod.media.ads.AdPlan
import com.amazon.avod.media.playback.VideoPresentation
import com.amazon.video.sdk.player.timeline.metadata.AdMetadataData

/**
 * Provides a Timeline.
 * @property items List of Timeline items.
 */
internal data class TimelineImpl (
    override val items: List<TimelineItem> = emptyList()
    ): Timeline {
    companion object {
        private const val AD_CLIP_START_TIME = 0L

        internal fun updateTimeline(
            videoPresentation: VideoPresentation?,
            adPlan: AdPlan
        ): Timeline {
            if (videoPresentation != null) {
                if (videoPresentation.specification.isLiveStream) {
                    return updateLiveTimeline(videoPresentation)
                } else {
                    return updateFeatureTimeline(adPlan, videoPresentation)
                }
            } else {
                return TimelineImpl(emptyList())
            }
        }

        private fun updateFeatureTimeline(
            adPlan: AdPlan,
            videoPresentation: VideoPresentation
        ): TimelineImpl {
            val items = mutableListOf<TimelineItem>()
            // The plan's countdown-timer flag is copied into every ad clip's metadata.
            val isOSMEnabled = adPlan.showCountdownTimer()
            val featureInfo = ContentInfoData(
                videoPresentation.specification.titleId,
                ContentType.FEATURE)
            val videoDuration = videoPresentation.player.duration
            // The content position already covered by feature slices. Ad clips never move it, so
            // feature times leave out ad time.
            var start: Long = 0
            for (adBreak in adPlan.breaks) {
                val contentTimeSpan = adBreak.startTime
                val contentTime = contentTimeSpan.totalMilliseconds
                // A break at or before start adds no feature slice. For example, breaks at 0 and
                // 600000 with a duration of 1200000 give: ads, feature 0–600000, ads, then feature
                // 600000–1200000.
                if (contentTime > start) {
                    items.add(
                        TimelineItemData(
                            TimeUnit.CONTENT_MILLIS,
                            start,
                            contentTime,
                            featureInfo
                        )
                    )
                    start = contentTime
                }
                for (clip in adBreak.clips) {
                    val adDuration = clip.duration
                    val adMetadata = AdMetadataData(
                        isOSMEnabled,
                        clip.adSkipInfo?.offsetDuration,
                        clip.adSkipInfo?.isShowTimer,
                        clip.infoUrl)
                    // A clip with no ad id gets an empty titleId.
                    val adInfo = ContentInfoData(clip.adId ?: "", ContentType.ADVERTISEMENT, adMetadata)
                    // Ad clip times are relative to the clip itself
                    items.add(
                        TimelineItemData(
                            TimeUnit.CONTENT_MILLIS,
                            AD_CLIP_START_TIME,
                            adDuration.totalMilliseconds,
                            adInfo
                        )
                    )
                }
            }
            // This adds the last feature slice, from the last break to the end. It is skipped when
            // a break sits at or after the duration.
            if (start < videoDuration) {
                items.add(TimelineItemData(TimeUnit.CONTENT_MILLIS, start, videoDuration, featureInfo))
            }
            return TimelineImpl(items)
        }

        private fun updateLiveTimeline(videoPresentation: VideoPresentation): TimelineImpl {
            val items = mutableListOf<TimelineItem>()
            val featureInfo = ContentInfoData(
                videoPresentation.specification.titleId,
                ContentType.FEATURE)
            // startTime and endTime stay null for live content.
            items.add(
                TimelineItemData(
                    TimeUnit.EPOCH_MILLIS,
                    contentInfo = featureInfo))
            return TimelineImpl(items)
        }
    }
}
