package com.amazon.avod.ads.api;

import com.google.common.base.MoreObjects;

/**
 * How an ad may be skipped: whether a countdown is shown, when the skip becomes possible and the shortest
 * ad that may be skipped (both in milliseconds).
 */
public class AdSkipInfo {
    private final boolean mShowTimer;
    private final long mSkipOffset;
    private final long mMinAdLength;

    public AdSkipInfo(final boolean showTimer, final long skipOffset, final long minAdLength) {
        mShowTimer = showTimer;
        mSkipOffset = skipOffset;
        mMinAdLength = minAdLength;
    }

    public boolean isShowTimer() {
        return mShowTimer;
    }

    public long getOffsetDuration() {
        return mSkipOffset;
    }

    public long getMinAdLength() {
        return mMinAdLength;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("showTimer", mShowTimer).add("skipOffset", mSkipOffset)
                .add("minAdLength", mMinAdLength).toString();
    }
}
