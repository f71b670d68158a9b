/*
 * Carries a failed ad clip, its AdError and an optional message into ClipErrorState. That state
 * casts the trigger back to this class to report the clip and error, then fires the same trigger
 * again.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Fired when an ad clip cannot be prepared or played.
 */
public class ClipErrorTrigger implements Trigger<PlayerTriggerType> {
    private final AdManagerBasedAdClip mClip;
    private final AdError mAdError;
    private final String mMessage;

    public ClipErrorTrigger(@Nonnull final AdManagerBasedAdClip clip, @Nonnull final AdError adError, final String message) {
        mClip = Preconditions.checkNotNull(clip, "clip");
        mAdError = Preconditions.checkNotNull(adError, "adError");
        // The message may be null; it is used only by toString.
        mMessage = message;
    }

    @Nonnull
    public AdManagerBasedAdClip getClip() {
        return mClip;
    }

    @Nonnull
    public AdError getAdError() {
        return mAdError;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public PlayerTriggerType getType() {
        // The machine sees only this type; the clip and error are reached by casting back to this
        // class.
        return AdEnabledPlayerTriggerType.AD_CLIP_ERROR;
    }

    @Override
    public String toString() {
        // A null message prints as "null", e.g. ClipErrorTrigger:PLAYBACK_ERROR:null.
        return String.format("ClipErrorTrigger:%s:%s", mAdError, mMessage);
    }
}
