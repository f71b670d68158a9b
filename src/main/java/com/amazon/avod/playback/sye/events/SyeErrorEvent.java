/*
 * Immutable pair of a Sye player error code and its message, both required at construction and
 * only readable through getters.
 */
package com.amazon.avod.playback.sye.events;

import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;

import javax.annotation.Nonnull;

/**
 * Holds details about a SYE error event.
 */
public class SyeErrorEvent {
    private final SyePlayerError mSyePlayerError;
    private final String mErrorMessage;

    /**
     * A null for either argument throws NullPointerException, with the argument's name as the
     * message.
     */
    public SyeErrorEvent (@Nonnull final SyePlayerError syePlayerError, @Nonnull final String errorMessage) {
        mSyePlayerError = Preconditions.checkNotNull(syePlayerError, "syePlayerError");
        mErrorMessage = Preconditions.checkNotNull(errorMessage, "errorMessage");
    }

    @Nonnull
    public SyePlayerError getSyePlayerError() {
        return mSyePlayerError;
    }

    @Nonnull
    public String getErrorMessage() {
        return mErrorMessage;
    }
}
