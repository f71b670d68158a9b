/*
 * Wraps a player error value and a context string as a media error code. The name and number both
 * come from the error value, and only toString adds the context.
 */
package com.amazon.avod.playback.sye.listeners;

import com.amazon.avod.media.error.MediaErrorCode;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;

import javax.annotation.Nonnull;

/**
 * An error reported by the live-stream player, with the context it came with.
 */
public class SyeMediaErrorCode implements MediaErrorCode {
    private final SyePlayerError mError;
    private final String mContext;

    public SyeMediaErrorCode(@Nonnull final SyePlayerError error, @Nonnull final String context) {
        mError = Preconditions.checkNotNull(error, "error");
        mContext = Preconditions.checkNotNull(context, "context");
    }

    @Nonnull
    @Override
    public String getName() {
        // The prefix is put before the error constant's name, so a constant named FOO becomes
        // SYE_FOO.
        return "SYE_" + mError.name();
    }

    @Override
    public int getNumber() {
        return mError.getValue();
    }

    @Nonnull
    public String getContext() {
        return mContext;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        // The reportable form is the bare name, so the context string never appears in it.
        return getName();
    }

    @Override
    public String toString() {
        return String.format("%s: %s", getName(), mContext);
    }
}
