package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nonnull;

/**
 * The SkipOffset child of a skippable Extension: when the ad may be skipped, and whether a timer is shown.
 */
public class VastExtensionSkipOffset {
    private final VastTimeSpan mOffsetVal;
    private final boolean mShowTimer;

    public VastExtensionSkipOffset(@Nonnull final VastTimeSpan offsetVal, final boolean showTimer) {
        mOffsetVal = offsetVal;
        mShowTimer = showTimer;
    }

    @Nonnull
    public VastTimeSpan getOffsetVal() {
        return mOffsetVal;
    }

    public boolean getShowTimer() {
        return mShowTimer;
    }
}
