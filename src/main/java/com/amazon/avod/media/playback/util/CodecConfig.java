package com.amazon.avod.media.playback.util;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Settings of one codec a renderer is configured with; every codec has a FourCC code.
 */
public abstract class CodecConfig {
    private final String mFourCC;

    protected CodecConfig(@Nonnull final String fourCC) {
        mFourCC = Preconditions.checkNotNull(fourCC, "fourCC");
    }

    @Nonnull
    public String getFourCC() {
        return mFourCC;
    }
}
