/*
 * Pairs the state a finished download task left its item in with an optional error code; both are
 * fixed at construction and checked non-null, so neither getter returns null.
 */
package com.amazon.avod.download;

import com.amazon.avod.media.error.MediaErrorCode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The result of running a {@link DownloadExecutorTask}: the item's new state and, for an error,
 * its code.
 */
public class Result {
    private final Downloadable.DownloadableState mNewState;
    private final Optional<MediaErrorCode> mErrorCode;

    public Result(@Nonnull final Downloadable.DownloadableState newState,
                  @Nonnull final Optional<MediaErrorCode> errorCode) {
        mNewState = Preconditions.checkNotNull(newState, "newState");
        mErrorCode = Preconditions.checkNotNull(errorCode, "errorCode");
    }

    @Nonnull
    public Downloadable.DownloadableState getNewState() {
        return mNewState;
    }

    @Nonnull
    public Optional<MediaErrorCode> getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        // orNull prints the error code itself, or null when absent (an absent code shows as
        // error=null), instead of the Optional wrapper's text.
        return String.format("Result(state=%s, error=%s)", mNewState, mErrorCode.orNull());
    }
}
