package com.amazon.avod.userdownload;

import com.amazon.avod.userdownload.reporting.PauseCause;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Proof that downloading was paused for a {@link PauseCause}; hand it back to resume. Two tokens
 * are the same only if they wrap the same raw token.
 */
public class PauseToken {
    private final Object mRawToken;
    private final PauseCause mCause;

    public PauseToken(@Nonnull final Object rawToken, @Nonnull final PauseCause cause) {
        mRawToken = Preconditions.checkNotNull(rawToken, "rawToken");
        mCause = Preconditions.checkNotNull(cause, "cause");
    }

    @Nonnull
    public Object getRawToken() {
        return mRawToken;
    }

    @Nonnull
    public PauseCause getCause() {
        return mCause;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("token", System.identityHashCode(mRawToken))
                .add("cause", mCause)
                .toString();
    }
}
