package com.amazon.avod.perf.internal;

import android.os.SystemClock;

import com.amazon.avod.perf.TraceKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@code Trace} represents an interesting relative time duration. This and all of its methods
 * are <em>not</em> thread safe.
 */
public final class Trace {
    /**
     * Times are SystemClock.elapsedRealtime milliseconds. Any time passed in must use the same
     * clock for durations to be meaningful.
     */
    private final TraceKey mKey;
    private long mStartTime = 0;
    private long mEndTime = 0;
    private String mOverriddenName = null;
    private boolean mHasExactStartTime = false;
    private boolean mHasExactEndTime = false;

    /**
     * Initializes a new {@code Trace} with the provided {@code TraceKey}.
     *
     * @param key {@code TraceKey} representing this event.
     */
    public Trace(@Nonnull final TraceKey key) {
        mKey = key;
    }

    /**
     * Gets the key of this trace.
     *
     * @return {@link com.amazon.avod.perf.TraceKey}
     */
    @Nonnull
    public TraceKey getKey() {
        return mKey;
    }

    /**
     * Gets the name of this trace: the overridden name if one was given, otherwise the key's name.
     *
     * @return Name of this trace.
     */
    @Nonnull
    public String getName() {
        return (mOverriddenName != null) ? mOverriddenName : mKey.getName();
    }

    /**
     * Mark the beginning of this {@code Trace} at the current point in time.
     */
    public void begin() {
        mHasExactStartTime = true;
        mStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * Ends the trace at the current point in time.
     */
    public void end(@Nullable final String overriddenName, long defaultStartTime) {
        mOverriddenName = overriddenName;
        mEndTime = SystemClock.elapsedRealtime();
        mHasExactEndTime = true;
        // The recorded start is kept only if it is at or after defaultStartTime. If begin was
        // never called, the start is 0 and is replaced. Example: start 0, default 1500 gives start
        // 1500 and an inexact start.
        mHasExactStartTime = (mStartTime >= defaultStartTime);
        mStartTime = mHasExactStartTime? mStartTime : defaultStartTime;
    }

    /**
     * Same as end, except the caller supplies endTime, which must be an elapsedRealtime value.
     */
    public void endRetroactively(@Nullable final String overriddenName, long defaultStartTime, long endTime) {
        mOverriddenName = overriddenName;
        mEndTime = endTime;
        mHasExactEndTime = true;
        mHasExactStartTime = (mStartTime >= defaultStartTime);
        mStartTime = mHasExactStartTime? mStartTime : defaultStartTime;
    }

    public void endPrematurely(@Nullable final String overriddenName, long defaultStartTime) {
        end(overriddenName, defaultStartTime);
        // end always sets the flag to true, so it must be cleared after the call, not before.
        mHasExactEndTime = false;
    }

    /**
     * Returns true if the recorded start time was kept rather than replaced by the default start time.
     *
     * @return Boolean indicating whether the start time is exact.
     */
    public boolean hasExactStartTime() {
        return mHasExactStartTime;
    }

    /**
     * Returns true if the trace was ended normally rather than prematurely.
     *
     * @return Boolean indicating whether the end time is exact.
     */
    public boolean hasExactEndTime() {
        return mHasExactEndTime;
    }

    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Get the duration of this trace.
     *
     * @return Number of milliseconds this trace lasted.
     */
    public long getDuration() {
        // Before any end call, the end time is 0, so the duration is 0 or negative.
        return mEndTime - mStartTime;
    }

    @Override
    public String toString() {
        return String.format("Trace[key=%s, duration=%s]", mKey.toString(), mEndTime - mStartTime);
    }
}
