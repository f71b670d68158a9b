package com.amazon.avod.playback.perf.internal;

import android.os.SystemClock;

import com.amazon.avod.playback.perf.TraceKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Timings come from elapsedRealtime, in milliseconds since boot including sleep. Start and end
 * stay 0 until begin and end run.
 */
public final class Trace {
    @Nonnull
    private final TraceKey mKey;
    private long mStartTime = 0;
    private long mEndTime = 0;
    @Nullable
    private String mOverriddenName = null;
    private boolean mHasExactStartTime = false;
    private boolean mHasExactEndTime = false;

    public Trace(@Nonnull final TraceKey key) {
        mKey = key;
    }

    @Nonnull
    public TraceKey getKey() {
        return mKey;
    }

    @Nonnull
    public String getName() {
        if (mOverriddenName != null) {
            return mOverriddenName;
        } else {
            return mKey.getName();
        }
    }

    /**
     * marks the start of this trace
     */
    public void begin() {
        this.mHasExactStartTime = true;
        this.mStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * marks the end of this trace.
     *
     * @param overriddenName Optional parameter to overwrite the name of the trace
     * @param startTimeHint start time used when the recorded start time is earlier than it;
     * the start time is then no longer exact.
     */
    public void end(@Nullable final String overriddenName, final long startTimeHint) {
        this.mOverriddenName = overriddenName;
        mEndTime = SystemClock.elapsedRealtime();
        mHasExactEndTime = true;
        // If begin ran at or after the hint, its time is kept as exact. Otherwise, including when
        // begin never ran and the start is 0, the hint replaces it and is marked inexact. For
        // example, a start of 1000 with a hint of 1200 becomes 1200, inexact.
        mHasExactStartTime = mStartTime >= startTimeHint;
        mStartTime = mHasExactStartTime ? mStartTime : startTimeHint;
    }

    /**
     * marks the end of this trace, using the current time for the end time, which is then not
     * considered exact.
     *
     * @param overriddenName Optional parameter to overwrite the name of the trace
     * @param startTime start time hint, as in {@link #end(String, long)}
     */
    public void endPrematurely(@Nullable final String overriddenName, final long startTime) {
        end(overriddenName, startTime);
        // Must follow end(), which sets the flag to true.
        mHasExactEndTime = false;
    }

    public boolean hasExactStartTime() {
        return mHasExactStartTime;
    }

    public boolean hasExactEndTime() {
        return mHasExactEndTime;
    }

    public long getStartTime() { return mStartTime; }

    public long getDuration() {
        // Before end runs, mEndTime is 0, so the duration is zero or negative.
        return mEndTime - mStartTime;
    }

    @Override
    public String toString() {
        return String.format("Trace[key=%s, duration=%s]", mKey.toString(),
                mEndTime - mStartTime);
    }
}
