/*
 * Trigger whose type is always ERROR and which carries a non-null MediaErrorCode. A state machine
 * can match on the type and then read the code from the trigger itself.
 */
package com.amazon.avod.media.playback.state.trigger;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.error.MediaErrorCode;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Moves a player to its error state, carrying the error.
 */
public class ErrorTrigger implements Trigger<PlayerTriggerType> {
    private final MediaErrorCode mErrorCode;

    public ErrorTrigger(@Nonnull final MediaErrorCode errorCode) {
        mErrorCode = Preconditions.checkNotNull(errorCode, "errorCode");
    }

    @Nonnull
    public MediaErrorCode getErrorCode() {
        return mErrorCode;
    }

    @Override
    public PlayerTriggerType getType() {
        // This type is fixed, so every instance follows the same ERROR transitions whatever code
        // it carries.
        return StandardPlayerTriggerType.ERROR;
    }

    @Override
    public String toString() {
        return String.format("ErrorTrigger:%s", mErrorCode.getName());
    }
}
