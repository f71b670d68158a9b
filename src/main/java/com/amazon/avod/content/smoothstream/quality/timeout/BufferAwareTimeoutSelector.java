/*
 * Sets the fragment timeout to the current buffer length times the scaling factor, clamped to the
 * range's endpoints; the URI and the try number are not used.
 */
package com.amazon.avod.content.smoothstream.quality.timeout;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import javax.annotation.Nonnull;

/**
 * Gives a fragment as long as the buffer lasts, times the scaling factor, kept within the range.
 */
public class BufferAwareTimeoutSelector implements FragmentTimeoutSelector {
    private final Range<Long> mTimeoutRangeNanos;
    private final double mScalingFactor;

    public BufferAwareTimeoutSelector(@Nonnull final Range<Long> timeoutRangeNanos, final double scalingFactor) {
        mTimeoutRangeNanos = Preconditions.checkNotNull(timeoutRangeNanos, "timeoutRangeNanos");
        mScalingFactor = scalingFactor;
    }

    @Override
    public long getTimeoutInNanos(final SmoothStreamingURI uri, final int tryNumber, final long bufferSizeInNanos) {
        // A negative buffer counts as 0, and the cast to long truncates the fraction.
        final long scaled = (long) (Math.max(0L, bufferSizeInNanos) * mScalingFactor);
        // Example: with a range of 2 to 10 s and a factor of 0.5, a 30 s buffer gives 15 s, capped
        // to 10 s, and a 2 s buffer gives 1 s, raised to 2 s. The range needs both endpoints,
        // because Guava's endpoint accessors throw when a bound is missing.
        return Math.min(mTimeoutRangeNanos.upperEndpoint(), Math.max(mTimeoutRangeNanos.lowerEndpoint(), scaled));
    }
}
