package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.util.CastUtils;

/**
 * The current break cannot go on after a clip error: the listener is told and the error trigger is
 * fired again, which the break state answers by returning to the primary content.
 */
public class AdBreakErrorState extends AdEnabledPlaybackState {
    public AdBreakErrorState(final AdPlaybackStateMachineContext context) {
        super(AdEnabledPlayerStateType.AD_BREAK_ERROR, context);
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final ClipErrorTrigger clipErrorTrigger = CastUtils.castTo(trigger, ClipErrorTrigger.class);
        final AdBreak adBreak = getContext().getCurrentAdBreak();
        if (clipErrorTrigger == null) {
            doTrigger(AdEnabledPlayerTriggers.NO_MORE_ADS);
            return;
        }
        if (adBreak != null) {
            getContext().getListener().onAdBreakError(adBreak, clipErrorTrigger.getAdError());
        }
        doTrigger(clipErrorTrigger);
    }
}
