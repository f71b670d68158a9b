package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;

/**
 * The primary content is paused; PLAY (handled by the monitoring state above) resumes it.
 */
public class PausedState extends AdEnabledPlaybackState {
    public PausedState(final AdPlaybackStateMachineContext context) {
        super(AdEnabledPlayerStateType.PAUSED, context);
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        getContext().getPrimaryPlayer().pause();
    }
}
