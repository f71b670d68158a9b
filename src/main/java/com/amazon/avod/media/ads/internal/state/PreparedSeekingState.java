package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.SeekTrigger;
import com.amazon.avod.util.CastUtils;
import com.google.common.base.Preconditions;

/**
 * A seek before playback started: the primary player moves to the target and the machine waits
 * for it to be prepared again.
 */
@Deprecated
public class PreparedSeekingState extends AdEnabledPlaybackState {
    public PreparedSeekingState(final AdPlaybackStateMachineContext context) {
        super(AdEnabledPlayerStateType.SEEKING, context);
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final SeekTrigger seekTrigger = CastUtils.castTo(trigger, SeekTrigger.class);
        Preconditions.checkArgument(seekTrigger != null, "only SeekTrigger triggers are handled.");
        getContext().getPrimaryPlayer().seekTo(seekTrigger.getSeekPosition().getTotalMilliseconds());
    }
}
