package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;

/**
 * The end of an ad-enabled playback: the ad content that was preloaded for later breaks is
 * dropped. The states left on the way here have already ended the current clip and break (and
 * WaitingForAdsState removed its launch listener on exit; the task-scheduler machine's context has
 * none).
 */
public class ShutdownState extends AdEnabledPlaybackState {
    public ShutdownState(final AdPlaybackStateMachineContext context) {
        super(AdEnabledPlayerStateType.SHUTDOWN, context);
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        for (final AdBreak adBreak : getContext().getPlan().getBreaks()) {
            for (final AdClip clip : adBreak.getClips()) {
                clip.clearPreloadedContent();
            }
        }
    }
}
