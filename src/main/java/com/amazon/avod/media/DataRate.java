package com.amazon.avod.media;

import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A data rate per second, such as a video bitrate.
 */
public class DataRate {
    private final long mBitsPerSecond;

    /**
     * @param amount the amount of data per second, in {@code unit}.
     */
    public DataRate(final double amount, @Nonnull final DataUnit unit) {
        mBitsPerSecond = Preconditions.checkNotNull(unit, "unit").toBits(amount);
    }

    public long getBitsPerSecond() {
        return mBitsPerSecond;
    }

    public long getKiloBitsPerSecond() {
        return mBitsPerSecond / 1000;
    }

    @Override
    public String toString() {
        return mBitsPerSecond + " bps";
    }
}
