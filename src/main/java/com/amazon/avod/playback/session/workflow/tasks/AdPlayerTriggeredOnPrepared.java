/*
 * Calls the video player lifecycle handler's onPrepared from the ad side, passing the session's
 * data source, but only when playback starts at position zero and the next ad break selected from
 * the session's ad plan also starts at zero and holds at least one clip. In every other case
 * execute does nothing. hasPreloadedPreroll makes the decision from the video spec's start time
 * and the ad plan, both read from the session context at execution time.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

/**
 * Triggers onPrepared when playback starts at the beginning of the video and a non-empty
 * pre-roll break is present.
 */
public class AdPlayerTriggeredOnPrepared extends SimpleTask {

    private final AdBreakSelector mBreakSelector;
    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;

    public AdPlayerTriggeredOnPrepared(@Nonnull final EventBus eventBus,
                                       @Nonnull final ExceptionCallback exceptionCallback,
                                       @Nonnull final PlaybackSessionResources playbackSessionResources,
                                       @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);
        mBreakSelector = new AdBreakSelector();
        mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    @Override
    protected void execute() throws MediaException {
        if (hasPreloadedPreroll()) {
            DLog.logf("AdPlayerTriggeredOnPrepared, pre-roll is present and ready - calling onPrepared");
            mPlaybackSessionResources.getVideoPlayerLifecyleEventHandler().onPrepared(mPlaybackSessionContext.getDataSource());
        }
    }

    /**
     * Throws NullPointerException when the context has no video spec. Example: start 0 and next
     * break at 0 with two clips gives true; start 0 with the next break at 30 s, or with an empty
     * break at 0, gives false; start 10 s gives false whatever the plan holds.
     */
    private boolean hasPreloadedPreroll() {
        final TimeSpan startTime = Preconditions.checkNotNull(mPlaybackSessionContext.getVideoSpec(), "VideoSpec").getStartTime();
        // The selection runs before the zero check, so it runs for every start time, but its
        // result only counts when the start is zero. A null result is handled below.
        final AdBreak firstBreak = mBreakSelector.selectNextBreak(mPlaybackSessionContext.getAdPlan(), startTime);

        if (startTime.isZero()) {
            if (firstBreak != null && firstBreak.getStartTime().equals(TimeSpan.ZERO)) {
                return !firstBreak.getClips().isEmpty();
            }
        }
        return false;
    }
}
