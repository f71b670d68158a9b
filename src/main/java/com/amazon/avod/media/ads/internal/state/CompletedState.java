package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;

/**
 * The primary content and its ads have all played: the presentation's listeners are told.
 */
@Deprecated
public class CompletedState extends AdEnabledPlaybackState {
    public CompletedState(final AdPlaybackStateMachineContext context) {
        super(StandardPlayerStateType.COMPLETED, context);
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        getContext().getPresentationEventListener().onCompletion();
    }
}
