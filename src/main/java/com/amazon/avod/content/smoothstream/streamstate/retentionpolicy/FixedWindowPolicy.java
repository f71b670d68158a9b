/*
 * Keeps a fragment when its time span overlaps a window fixed at construction, which runs from the
 * given play position to the end of the video.
 */
package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.media.playback.VideoSpecification;

import javax.annotation.Nonnull;

/**
 * Window retention policy with a default constructor which takes a {@link VideoSpecification} and play position.
 * The window starts at the play position and ends at the end of the video.
 */
public class FixedWindowPolicy implements RetentionPolicy {
    private final long mStartPositionInNanoseconds;
    private final long mEndPositionInNanoseconds;

    public FixedWindowPolicy(final VideoSpecification videoSpecification, final long playPositionInNanoSeconds) {
        // The end is the video's start time plus its duration; for example, start 0 s, duration 60
        // s and play position 10 s give the window 10–60 s.
        this(
                playPositionInNanoSeconds,
                videoSpecification.getStartTime().getTotalNanoSeconds() + videoSpecification.getDuration().getTotalNanoSeconds()
        );
    }

    FixedWindowPolicy(final long startPositionInNanoSeconds, final long endPositionInNanoSeconds) {
        mStartPositionInNanoseconds = startPositionInNanoSeconds;
        mEndPositionInNanoseconds = endPositionInNanoSeconds;
    }

    @Override
    public boolean shouldRetain(final SmoothStreamingURI targetFragment, final long playHeadInNanoseconds,
                                @Nonnull final ContentSessionContext contentSessionContext) {

        final long fragmentStart = targetFragment.getPresentationTimeInNanos();
        final long fragmentEnd = fragmentStart + targetFragment.getDurationInNanos();

        final long windowStart = mStartPositionInNanoseconds;
        final long windowEnd = mEndPositionInNanoseconds;

        // Both bounds are inclusive, so in that example a fragment spanning 8–12 s is kept, and so
        // is one ending exactly at 10 s.
        return windowStart <= fragmentEnd && fragmentStart <= windowEnd;
    }
}
