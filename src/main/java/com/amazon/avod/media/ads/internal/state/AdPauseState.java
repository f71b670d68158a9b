package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;

/**
 * An ad clip was paused. The clip and its break have been left on the way here (the clip's
 * presentation is released and the primary player is back in the foreground), so the primary
 * player is held paused. PLAY resumes the primary content; SHUTDOWN and ERROR apply as in every
 * state under the active state.
 */
public class AdPauseState extends AdEnabledPlaybackState {
    public AdPauseState(final AdPlaybackStateMachineContext context) {
        super(AdEnabledPlayerStateType.AD_PAUSED, context);
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        getContext().getPrimaryPlayer().pause();
    }
}
