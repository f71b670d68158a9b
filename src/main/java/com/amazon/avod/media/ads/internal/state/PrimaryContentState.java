package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggers;
import com.amazon.avod.media.playback.state.trigger.StandardPlayerTriggerType;

/**
 * Plays the primary content, then hands over to monitoring it for the next ad break.
 */
@Deprecated
public class PrimaryContentState extends AdEnabledPlaybackState {
    public PrimaryContentState(final AdPlaybackStateMachineContext context) {
        super(StandardPlayerStateType.PLAYING, context);
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final AdPlaybackStateMachineContext context = getContext();
        if (context.isPrimaryContentComplete()) {
            doTrigger(PlayerTriggers.COMPLETED);
            return;
        }
        // Monitoring starts from the position playback resumes at.
        final TimeSpan startTime = TimeSpan.fromMilliseconds(context.getPrimaryPlayer().getCurrentPosition());
        context.showPrimaryContent();
        if (!context.isPrimaryContentStarted()) {
            // The primary player waits for its rendering settings, kept until now so that it does
            // not launch under a pre-roll; on the player-lifecycle path they launch its playback.
            context.getStateMachine().setRenderingSettingsOnPrimaryPlayer(context.getRenderingSettings());
        }
        context.setPrimaryContentStarted(true);
        context.getPrimaryPlayer().start();
        doTrigger(new MonitorTrigger(startTime));
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        if (trigger.getType() == StandardPlayerTriggerType.COMPLETED) {
            getContext().setPrimaryContentComplete(true);
        }
    }
}
