package com.amazon.avod.media.ads.internal.adplaybackstatemachine;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlaybackState;
import com.amazon.avod.media.ads.internal.state.MonitorTrigger;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggers;
import com.amazon.avod.media.playback.state.trigger.StandardPlayerTriggerType;
import com.amazon.avod.playback.event.PrerollCompleteEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * State representing playback of the primary content.
 */
class PrimaryContentState extends AdEnabledPlaybackState {
    private final PlaybackEventTransport mPlaybackEventTransport;

    /**
     * Create state to represent period of playback of primary content.
     */
    public PrimaryContentState(final AdPlaybackStateMachineContext context,
            @Nonnull final PlaybackEventTransport playbackEventTransport) {
        super(StandardPlayerStateType.PLAYING, context);
        this.mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
    }

    /**
     * Start the primary content playback.
     */
    @Override
    public void enter(final Trigger<PlayerTriggerType> inputTrigger) {
        // If the primary content has already finished, this completes rather than restarting
        // playback.
        if (getContext().isPrimaryContentComplete()) {
            doTrigger(PlayerTriggers.COMPLETED);
        } else {
            // remember the current position to start monitoring from.
            final AdPlaybackStateMachineContext context = getContext();
            // The position is captured before content is shown and started, so monitoring starts
            // from where playback resumes.
            final TimeSpan startTime = TimeSpan.fromMilliseconds(context.getPrimaryPlayer().getCurrentPosition());
            context.showPrimaryContent();

            // The flag makes PrerollCompleteEvent post only on the first entry for this context.
            if (!context.isPrimaryContentStarted()) {
                // A PrerollCompleteEvent indicates that either the preroll ad has completed OR has been skipped
                mPlaybackEventTransport.postEvent(new PrerollCompleteEvent());
                context.setPrimaryContentStarted(true);
            }

            context.getPrimaryPlayer().start();
            // Hands control to monitoring, using the captured position as the start.
            doTrigger(new MonitorTrigger(startTime));
        }
    }

    /**
     * Marks the primary content complete when exiting because playback completed.
     */
    @Override
    public void exit(final Trigger<PlayerTriggerType> inputTrigger) {
        // Only a COMPLETED trigger marks the content complete. Exits for ad breaks leave the flag
        // false, so the next entry resumes playback.
        if (inputTrigger.getType() == StandardPlayerTriggerType.COMPLETED) {
            getContext().setPrimaryContentComplete(true);
        }
    }
}
