/*
 * Reports the code of an entering ErrorTrigger to the presentation listener's onError. Unlike the
 * clip error state, it does not reject triggers of other classes.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.ErrorTrigger;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.util.CastUtils;

/**
 * Playback failed: the error of the entering trigger goes to the presentation's listeners.
 */
@Deprecated
public class ErrorState extends AdEnabledPlaybackState {
    public ErrorState(final AdPlaybackStateMachineContext context) {
        super(StandardPlayerStateType.ERROR, context);
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final ErrorTrigger errorTrigger = CastUtils.castTo(trigger, ErrorTrigger.class);
        // The cast result is null-checked, so a trigger that is not an ErrorTrigger reports a null
        // code to onError instead of failing here.
        final MediaErrorCode errorCode = errorTrigger == null ? null : errorTrigger.getErrorCode();
        getContext().getPresentationEventListener().onError(errorCode);
    }
}
