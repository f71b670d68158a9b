package com.amazon.avod.ads.api;

import com.amazon.avod.ads.parser.vast.VastOffset;
import com.amazon.avod.ads.parser.vast.VastOffsetType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A position within a video: its start or end, a fraction of its duration, or a time from its start.
 */
public class Offset {
    private final VastOffsetType mType;
    private final float mFraction;
    private final Duration mDuration;

    public Offset(@Nonnull final VastOffsetType type) {
        this(Preconditions.checkNotNull(type, "type"), 0, null);
    }

    /**
     * @param fraction the fraction of the video's duration, 0.25 for the first quartile.
     */
    public Offset(final float fraction) {
        this(VastOffsetType.PERCENTAGE, fraction, null);
    }

    public Offset(@Nonnull final VastOffset vastOffset) {
        this(vastOffset.getOffsetType(), vastOffset.getPercentage(),
                vastOffset.getTimeSpan() == null ? null : new Duration(vastOffset.getTimeSpan()));
    }

    private Offset(final VastOffsetType type, final float fraction, @Nullable final Duration duration) {
        mType = type;
        mFraction = fraction;
        mDuration = duration;
    }

    /**
     * @return the time of a time offset, or null for start, end and fraction offsets (they need the video's
     * duration, see {@link #getDuration(long)}).
     */
    @Nullable
    public Duration getDuration() {
        return mDuration;
    }

    /**
     * @param totalMilliseconds the duration of the video.
     * @return the time of this offset within a video of that duration.
     */
    @Nonnull
    public Duration getDuration(final long totalMilliseconds) {
        switch (mType) {
            case START:
                return new Duration(0);
            case END:
                return new Duration(totalMilliseconds);
            case PERCENTAGE:
                return new Duration((long) (totalMilliseconds * (double) mFraction));
            default:
                return mDuration;
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("type", mType).add("fraction", mFraction).add("duration", mDuration).toString();
    }
}
