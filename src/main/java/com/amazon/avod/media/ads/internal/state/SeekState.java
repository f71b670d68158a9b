package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.SeekTrigger;
import com.amazon.avod.util.CastUtils;
import com.google.common.base.Preconditions;

/**
 * The primary content is moved to the seek target. An unplayed break that the seek jumped over
 * (the last break before the target, if it is not the one before the current position) plays
 * first; otherwise monitoring goes on from the target.
 */
public class SeekState extends AdEnabledPlaybackState {
    private final AdBreakSelector mBreakSelector;

    public SeekState(final AdPlaybackStateMachineContext context, final AdBreakSelector breakSelector) {
        super(AdEnabledPlayerStateType.SEEKING, context);
        mBreakSelector = Preconditions.checkNotNull(breakSelector, "breakSelector");
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final SeekTrigger seekTrigger = CastUtils.castTo(trigger, SeekTrigger.class);
        Preconditions.checkArgument(seekTrigger != null, "only SeekTrigger triggers are handled.");
        final TimeSpan target = seekTrigger.getSeekPosition();
        final TimeSpan current = TimeSpan.fromMilliseconds(getContext().getPrimaryPlayer().getCurrentPosition());
        final AdBreak skippedBreak = mBreakSelector.selectPriorBreakIfUnPlayed(getContext().getPlan(), target, current);
        getContext().getPrimaryPlayer().seekTo(target.getTotalMilliseconds());
        if (skippedBreak != null) {
            doTrigger(new AdBreakTrigger(skippedBreak));
        } else {
            doTrigger(new MonitorTrigger(target));
        }
    }
}
