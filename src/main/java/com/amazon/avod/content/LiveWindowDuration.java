package com.amazon.avod.content;

import com.google.common.base.Preconditions;

/**
 * How much of a live stream's time window the client allows playback in, counted back from the
 * live edge. Unrestricted (the whole window) until the client restricts it.
 */
public class LiveWindowDuration {
    private volatile long mRestrictedDurationMillis = Long.MAX_VALUE;

    public void restrictWindowDurationMillis(final long windowDurationMillis) {
        Preconditions.checkArgument(windowDurationMillis >= 0, "windowDurationMillis must not be negative");
        mRestrictedDurationMillis = windowDurationMillis;
    }

    public long getRestrictedDurationMillis() {
        return mRestrictedDurationMillis;
    }
}
