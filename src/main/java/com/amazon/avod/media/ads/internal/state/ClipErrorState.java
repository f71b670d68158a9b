package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

/**
 * A clip failed to prepare or play: the error is reported for the clip (to the ad server and the
 * listener) and the trigger is fired again, which ends the break through the break error state.
 */
public class ClipErrorState extends AdEnabledPlaybackState {
    public ClipErrorState(final AdPlaybackStateMachineContext context) {
        super(AdEnabledPlayerStateType.AD_CLIP_ERROR, context);
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final ClipErrorTrigger clipErrorTrigger = CastUtils.castTo(trigger, ClipErrorTrigger.class);
        Preconditions.checkArgument(clipErrorTrigger != null, "only ClipErrorTrigger triggers are handled.");
        DLog.warnf("Ad clip error: %s", clipErrorTrigger);
        clipErrorTrigger.getClip().sendError(toInfoErrorCode(clipErrorTrigger.getAdError()));
        getContext().getListener().onAdClipError(clipErrorTrigger.getClip(), clipErrorTrigger.getAdError());
        doTrigger(clipErrorTrigger);
    }

    private static AdInfoErrorCode toInfoErrorCode(final AdError adError) {
        switch (adError) {
            case FILE_NOT_AVAILABLE:
                return AdInfoErrorCode.MEDIA_FILE_NOT_FOUND;
            case PLAYBACK_ERROR:
                return AdInfoErrorCode.GENERAL_LINEAR_ERROR;
            default:
                return AdInfoErrorCode.UNDEFINED_ERROR;
        }
    }
}
