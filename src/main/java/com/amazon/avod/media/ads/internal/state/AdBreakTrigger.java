/*
 * Trigger that carries a non-null AdBreak, checked in the constructor, and always reports
 * BEGIN_AD_BREAK as its type; AdBreakState.enter reads the break through getBreak.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The trigger for transitioning to an AdBreak state.
 * @see AdEnabledPlayerTriggerType
 */
public class AdBreakTrigger implements Trigger<PlayerTriggerType> {

    private final AdBreak mAdBreak;

    public AdBreakTrigger(AdBreak adBreak) {
        mAdBreak = Preconditions.checkNotNull(adBreak);
    }

    @Nonnull
    public AdBreak getBreak() {
        return mAdBreak;
    }

    @Override
    public PlayerTriggerType getType() {
        return AdEnabledPlayerTriggerType.BEGIN_AD_BREAK;
    }

}
