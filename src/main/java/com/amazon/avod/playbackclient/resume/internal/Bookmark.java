package com.amazon.avod.playbackclient.resume.internal;

import com.google.common.base.MoreObjects;

/**
 * Where playback of a title was left off: the timecode, and when (epoch milliseconds) it was
 * recorded.
 */
public class Bookmark {
    private final long mTimecodeMillis;
    private final long mUpdateTimeMillis;

    private Bookmark(final long timecodeMillis, final long updateTimeMillis) {
        mTimecodeMillis = timecodeMillis;
        mUpdateTimeMillis = updateTimeMillis;
    }

    public static Bookmark forTimecodeAtTime(final long timecodeMillis, final long updateTimeMillis) {
        return new Bookmark(timecodeMillis, updateTimeMillis);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("timecodeMillis", mTimecodeMillis).add("updateTimeMillis", mUpdateTimeMillis).toString();
    }
}
