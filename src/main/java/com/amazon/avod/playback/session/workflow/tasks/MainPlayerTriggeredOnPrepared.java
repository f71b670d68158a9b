/*
 * Calls onPrepared on the video player lifecycle handler with the session's data source, unless
 * the ad-enabled playback manager reports the ad player as already prepared. In that case it only
 * logs. The check reads the manager's state at execution time, so the result depends on whether
 * the ad path has already run.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

/**
 * This task performs the logic needed to trigger onPrepared for the video player.
 */
public class MainPlayerTriggeredOnPrepared extends SimpleTask {
    
    private final PlaybackSessionContext mPlaybackSessionContext;
    private final PlaybackSessionResources mPlaybackSessionResources;

    public MainPlayerTriggeredOnPrepared(@Nonnull final EventBus eventBus,
                                         @Nonnull final ExceptionCallback exceptionCallback,
                                         @Nonnull final PlaybackSessionResources playbackSessionResources,
                                         @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);
        mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    /**
     * The context's ad-enabled playback manager is used without a null check, so the context must
     * hold one when this task runs.
     */
    @Override
    protected void execute() throws MediaException {
        // Trigger onPrepared from the main player unless the ad player has already been prepared.
        if (!mPlaybackSessionContext.getAdEnabledPlaybackManager().isAdPlayerPrepared()) {
            DLog.logf("MainPlayerTriggeredOnPrepared calling onPrepared");
            mPlaybackSessionResources.getVideoPlayerLifecyleEventHandler().onPrepared(mPlaybackSessionContext.getDataSource());
        } else {
            DLog.logf("MainPlayerTriggeredOnPrepared onPrepared already called from the ad path");
        }
    }
}
