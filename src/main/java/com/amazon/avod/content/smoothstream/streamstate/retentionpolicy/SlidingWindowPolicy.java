/*
 * Keeps a fragment when its time span overlaps a window around the play head, so fragments partly
 * inside still count.
 */
package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

import javax.annotation.Nonnull;

/**
 * Retains the fragments inside a window that moves with the play head: from the look-behind before
 * the play head to the look-ahead after it.
 */
public class SlidingWindowPolicy implements RetentionPolicy {
    private final long mLookBehindInNanoseconds;
    private final long mLookAheadInNanoseconds;

    public SlidingWindowPolicy(final long lookBehindInNanoseconds, final long lookAheadInNanoseconds) {
        mLookBehindInNanoseconds = lookBehindInNanoseconds;
        mLookAheadInNanoseconds = lookAheadInNanoseconds;
    }

    @Override
    public boolean shouldRetain(final SmoothStreamingURI targetFragment, final long playHeadInNanoseconds,
                                @Nonnull final ContentSessionContext contentSessionContext) {
        final long fragmentStart = targetFragment.getPresentationTimeInNanos();
        final long fragmentEnd = fragmentStart + targetFragment.getDurationInNanos();

        final long windowStart = playHeadInNanoseconds - mLookBehindInNanoseconds;
        final long windowEnd = playHeadInNanoseconds + mLookAheadInNanoseconds;

        // Both ends are inclusive. For example, a play head at 100s with 10s behind and 30s ahead
        // gives a window of 90s to 130s. A fragment spanning 128s to 132s is kept, as is one
        // spanning 86s to 90s.
        return windowStart <= fragmentEnd && fragmentStart <= windowEnd;
    }
}
