/*
 * Decides, on entering the state, whether playback starts with a preroll ad break or goes straight
 * to primary content, by firing either an ad break trigger or the PLAY trigger.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggers;

/**
 * Checks whether we need to show a preroll ad break or start playing primary content.
 */
@Deprecated
public class CheckPrerollState extends AdEnabledPlaybackState {
    /**
     * Chooses the upcoming break from the context's plan for the video's start time.
     */
    private final AdBreakSelector mBreakSelector;

    public CheckPrerollState(final AdPlaybackStateMachineContext context, final AdBreakSelector breakSelector) {
        super(AdEnabledPlayerStateType.CHECK_PREROLL, context);
        mBreakSelector = breakSelector;
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final TimeSpan startTime = getContext().getVideoSpecification().getStartTime();
        final AdBreak nextBreak = mBreakSelector.selectNextBreak(getContext().getPlan(), startTime);
        // Only a break starting exactly at zero counts as preroll: if the selector returns a break
        // at 15 minutes, or returns null, PLAY fires instead.
        if (nextBreak != null && nextBreak.getStartTime().equals(TimeSpan.ZERO)) {
            doTrigger(new AdBreakTrigger(nextBreak));
        }  else {
            doTrigger(PlayerTriggers.PLAY);
        }
    }
}
