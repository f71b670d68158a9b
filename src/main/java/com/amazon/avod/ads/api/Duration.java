package com.amazon.avod.ads.api;

import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A length of time in the ads library (an ad's duration, a play head), in milliseconds.
 */
public class Duration {
    private final long mTotalMilliseconds;

    public Duration(final long totalMilliseconds) {
        mTotalMilliseconds = totalMilliseconds;
    }

    public Duration(@Nonnull final VastTimeSpan timeSpan) {
        this(Preconditions.checkNotNull(timeSpan, "timeSpan").getTotalMilliseconds());
    }

    public long getTotalMilliseconds() {
        return mTotalMilliseconds;
    }

    public double getTotalSeconds() {
        return mTotalMilliseconds / 1000.0;
    }

    /**
     * @return the value for the [CONTENTPLAYHEAD] macro: HH:MM:SS.mmm.
     */
    @Nonnull
    public String toBeaconString() {
        return VastTimeSpan.buildVastTimeSpanFromMilliSeconds(mTotalMilliseconds).toString();
    }

    @Override
    public String toString() {
        return toBeaconString();
    }
}
