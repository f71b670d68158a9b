package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.ads.internal.AdEnabledPlaybackManager;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.event.PrerollCompleteEvent;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Plays the preroll before main playback starts: ad playback is launched (the ad state machine
 * checks for a preroll, plays it if there is one, then starts the main content) and the task
 * completes when the preroll has played, been skipped or there was none (PrerollCompleteEvent).
 * Without an ad manager it completes at once.
 */
public class ConsumePrerolls extends AsyncResponseBasedTask {
    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;
    private final AtomicBoolean mIsComplete = new AtomicBoolean(false);

    public ConsumePrerolls(@Nonnull final EventBus eventBus,
                           @Nonnull final ExceptionCallback exceptionCallback,
                           @Nonnull final PlaybackSessionResources playbackSessionResources,
                           @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);
        mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    @Override
    protected void execute() throws MediaException {
        final AdEnabledPlaybackManager adManager = mPlaybackSessionContext.getAdEnabledPlaybackManager();
        if (adManager == null) {
            complete();
            return;
        }
        DLog.logf("ConsumePrerolls: playing the preroll before main playback");
        mPlaybackSessionResources.getPlaybackEventTransport().registerEventBusHandler(this);
        adManager.launchPlayback();
    }

    @Subscribe
    public void onPrerollComplete(@Nonnull final PrerollCompleteEvent event) {
        mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
        complete();
    }

    @Override
    public void executeAbort() {
        mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
    }

    private void complete() {
        if (mIsComplete.compareAndSet(false, true)) {
            notifyTaskSuccess();
        }
    }
}
