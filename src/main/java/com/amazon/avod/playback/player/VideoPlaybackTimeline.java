package com.amazon.avod.playback.player;

import com.amazon.avod.media.framework.error.InvalidRendererTimestampException;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.google.common.base.Preconditions;

public class VideoPlaybackTimeline {
    /**
     * Sentinel for "no override"; an override of -1 is therefore indistinguishable from none.
     */
    private static final long INVALID_TIME = -1l;

    private final Object mMutex = new Object();
    private long mLastObservedTimeInNanoseconds;
    /**
     * The observed time current when the override was set; the override stays active while the
     * renderer keeps reporting this value.
     */
    private long mOverrideSetAtInNanoseconds;
    private long mOverrideTimeInNanoseconds;
    private final VideoRenderer mRenderer;

    /**
     * Construct a new {@link VideoPlaybackTimeline}
     *
     * @param renderer The {@link VideoRenderer} used during playback. Used to query the playtime.
     */
    public VideoPlaybackTimeline(final VideoRenderer renderer) {
        mLastObservedTimeInNanoseconds = 0;
        mOverrideSetAtInNanoseconds = 0;
        mOverrideTimeInNanoseconds = INVALID_TIME;

        mRenderer = Preconditions.checkNotNull(renderer);
    }

    /**
     * Set the last observed time with the incoming time as instructed by the accessor.
     *
     * @param timeInNanos
     *      The time in nanoseconds to assign as the last observed time.
     */
    public void setObservedTimeInNanos(final long timeInNanos) {
        synchronized (mMutex) {
            mLastObservedTimeInNanoseconds = timeInNanos;
        }
    }

    /**
     * Override the next observed time to be the specified timestamp. Once this override is set,
     * it persists until the renderer reports a timestamp different from the last observed time
     * at which the override was set.
     *
     * @param timeInNanos
     *      The time that will be set as the next observed time.
     */
    public void setOverrideTimeInNanos(final long timeInNanos) {
        synchronized (mMutex) {
            mOverrideTimeInNanoseconds = timeInNanos;
            // Captures the observed time as of the last query or setObservedTimeInNanos call, not
            // a fresh renderer read.
            mOverrideSetAtInNanoseconds = mLastObservedTimeInNanoseconds;
        }
    }

    /**
     * Queries the current playback time within the stream timeline (in nanos). If the override time is set, this
     * will return that value until the renderer reports a new timestamp. After that, the queried
     * time will come from the underlying video renderer and will be tracked.
     *
     * @return
     *      If the override time is set, it returns the override. Otherwise, it returns the time in nanoseconds
     *      that the video renderer gives. If the renderer timestamp is invalid, it returns the last observed time.
     */
    public long getCurrentPlayTimeInNanos() {
        synchronized (mMutex) {
            try {
                // Updated before the override test so the comparison uses the renderer's newest
                // value.
                mLastObservedTimeInNanoseconds = mRenderer.getLastRenderedTimeStampInNanos();
                // Example: observed 5 s, override 30 s set; while the renderer reports 5 s, 30 s
                // is returned; once it reports 5.04 s, the override is cleared and 5.04 s is
                // returned.
                if (mOverrideTimeInNanoseconds != INVALID_TIME && mOverrideSetAtInNanoseconds == mLastObservedTimeInNanoseconds) {
                    //When the override time is set, mLastObservedTimeInNanoseconds and mOverrideSetAtInNanoseconds
                    //get set to the same value. While this value remains the same and is not updated,
                    //mOverridetimeInNanoseconds is returned. The second we receive a new timeStamp from the renderer
                    //we know the renderer has updated its last rendered timestamp and we can reset the override values
                    //to INVALID_TIME. Until then we will continue to return the overrideTimeInNanoseconds value.
                    return mOverrideTimeInNanoseconds;
                } else {
                    mOverrideSetAtInNanoseconds = 0;
                    mOverrideTimeInNanoseconds = INVALID_TIME;
                    return mLastObservedTimeInNanoseconds;
                }
            } catch (final InvalidRendererTimestampException irte) {
                // Renderer has no valid timestamp
                if (mOverrideTimeInNanoseconds != INVALID_TIME && mOverrideSetAtInNanoseconds == mLastObservedTimeInNanoseconds) {
                    return mOverrideTimeInNanoseconds;
                } else {
                    return mLastObservedTimeInNanoseconds;
                }
            }
        }
    }
}
