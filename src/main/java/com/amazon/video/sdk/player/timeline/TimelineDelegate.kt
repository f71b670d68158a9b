package com.amazon.video.sdk.player.timeline

import com.amazon.avod.media.ads.AdPlan
import com.amazon.avod.media.playback.VideoPresentation

/**
 * Utility class for updating timeline item.
 */
open class TimelineDelegate {
    /**
     * Provides the functionality of recreating the [Timeline],
     * based on the selected [AdPlan] and [VideoPresentation].
     * @param videoPresentation The selected [VideoPresentation] for the supplied
     *   [PlaybackEnvelope] on which the returned [Timeline] will be based on.
     * @param adPlan The [AdPlan] on which the returned [Timeline] will be based.
     * @return the newly constructed [Timeline].
     */
    internal open fun updateTimeline(videoPresentation: VideoPresentation?, adPlan: AdPlan): Timeline {
        // Forwards to TimelineImpl.updateTimeline. Because this method is open, a subclass can
        // change how the Timeline is built from the presentation and ad plan.
        return TimelineImpl.updateTimeline(
            videoPresentation, adPlan)
    }
}
