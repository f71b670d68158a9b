/*
 * Carries the ad clip to prepare as a PREPARE_AD trigger; the receiving state reads it back
 * through getClip. A null clip fails at construction.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Asks the machine to prepare the given ad clip.
 */
public class PrepareClipTrigger implements Trigger<PlayerTriggerType> {
    private final AdManagerBasedAdClip mClip;

    public PrepareClipTrigger(@Nonnull final AdManagerBasedAdClip clip) {
        mClip = Preconditions.checkNotNull(clip, "clip");
    }

    @Nonnull
    public AdManagerBasedAdClip getClip() {
        return mClip;
    }

    @Override
    public PlayerTriggerType getType() {
        // The machine matches on this type; the clip travels only with the object.
        return AdEnabledPlayerTriggerType.PREPARE_AD;
    }

    @Override
    public String toString() {
        return String.format("PrepareClipTrigger:%s", mClip);
    }
}
