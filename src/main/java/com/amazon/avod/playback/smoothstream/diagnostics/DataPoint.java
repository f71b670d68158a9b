package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A diagnostic reading taken at a point of the playback timeline. Points are ordered by their time
 * stamp, so sets of them keep the timeline order the graphs draw in.
 */
public abstract class DataPoint implements Comparable<DataPoint> {
    private final TimeSpan mTimeStamp;

    protected DataPoint(@Nonnull final TimeSpan timeStamp) {
        mTimeStamp = Preconditions.checkNotNull(timeStamp, "timeStamp");
    }

    @Nonnull
    public TimeSpan getTimeStamp() {
        return mTimeStamp;
    }

    @Override
    public int compareTo(@Nonnull final DataPoint other) {
        return Long.compare(mTimeStamp.getTotalNanoSeconds(), other.mTimeStamp.getTotalNanoSeconds());
    }
}
