package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.StandardPlayerTriggerType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A trigger to prepare a video presentation.
 */
public class PrepareTrigger implements Trigger<PlayerTriggerType> {

    /**
     * Never null: the constructor rejects null with NullPointerException.
     */
    private final VideoPresentation mPresentation;

    /**
     * Create a new PrepareTrigger.
     *
     * @param presentation the presentation to prepare.
     */
    public PrepareTrigger(final VideoPresentation presentation) {
        mPresentation = Preconditions.checkNotNull(presentation);
    }

    /**
     * Gets the video presentation to be prepared.
     */
    @Nonnull
    public VideoPresentation getPresentation() {
        return mPresentation;
    }

    @Override
    public PlayerTriggerType getType() {
        // Always PREPARE, whatever presentation it carries.
        return StandardPlayerTriggerType.PREPARE;
    }

    @Override
    public String toString() {
        return String.format("PrepareTrigger:%s", mPresentation.getSpecification());
    }
}
