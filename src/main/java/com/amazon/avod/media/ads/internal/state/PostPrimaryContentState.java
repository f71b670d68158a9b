/*
 * Decides what follows the end of the primary content. The break that the selector picks at the
 * player's duration is played through an AdBreakTrigger; when there is none, COMPLETED fires.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggers;
import com.google.common.base.Preconditions;

/**
 * The primary content has ended: the unplayed break selected at the end position (a post-roll)
 * plays, after which (or when there is none) playback completes.
 */
public class PostPrimaryContentState extends AdEnabledPlaybackState {
    /**
     * Fixed at construction and required non-null; it is used only on entry.
     */
    private final AdBreakSelector mBreakSelector;

    public PostPrimaryContentState(final AdPlaybackStateMachineContext context, final AdBreakSelector breakSelector) {
        super(AdEnabledPlayerStateType.POST_PRIMARY_CONTENT, context);
        mBreakSelector = Preconditions.checkNotNull(breakSelector, "breakSelector");
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        // The player's duration in milliseconds is taken as the end position, e.g. 3600000 for an
        // hour-long title, so the selector is asked from the very end.
        final TimeSpan end = TimeSpan.fromMilliseconds(getContext().getPrimaryPlayer().getDuration());
        final AdBreak postRoll = mBreakSelector.selectNextBreak(getContext().getPlan(), end);
        // A null from the selector means there is no break to play, so playback completes at once.
        if (postRoll != null) {
            doTrigger(new AdBreakTrigger(postRoll));
        } else {
            doTrigger(PlayerTriggers.COMPLETED);
        }
    }
}
