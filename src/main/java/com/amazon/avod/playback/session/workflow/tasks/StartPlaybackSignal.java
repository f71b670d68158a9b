package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.event.PlaybackLaunchedEvent;
import com.amazon.avod.playback.session.PlaybackSession;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Completes once the session has been told to start: at once when start was called before this
 * task runs, else when the session posts its PlaybackLaunchedEvent.
 */
public class StartPlaybackSignal extends AsyncResponseBasedTask {
    private final PlaybackSession mPlaybackSession;
    private final AtomicBoolean mIsSignalled = new AtomicBoolean(false);

    public StartPlaybackSignal(@Nonnull final PlaybackSession playbackSession,
                               @Nonnull final EventBus eventBus,
                               @Nonnull final ExceptionCallback exceptionCallback) {
        super(eventBus, exceptionCallback);
        mPlaybackSession = Preconditions.checkNotNull(playbackSession, "playbackSession");
    }

    @Override
    protected void execute() throws MediaException {
        // Registered before the check, so a start between the two is not missed.
        mPlaybackSession.getResources().getPlaybackEventTransport().registerEventBusHandler(this);
        if (mPlaybackSession.getContext().getOutputSettings() != null) {
            signal();
        }
    }

    @Subscribe
    public void onPlaybackLaunched(@Nonnull final PlaybackLaunchedEvent event) {
        signal();
    }

    @Override
    public void executeAbort() {
        mPlaybackSession.getResources().getPlaybackEventTransport().unregisterEventBusHandler(this);
    }

    private void signal() {
        if (mIsSignalled.compareAndSet(false, true)) {
            mPlaybackSession.getResources().getPlaybackEventTransport().unregisterEventBusHandler(this);
            notifyTaskSuccess();
        }
    }
}
