/*
 * Decides on content URL switches from timestamps read off a Ticker: per error type, the recent
 * failures, and overall, the recent switches. shouldSwitchContentUrlOnFailure records each failure
 * and decides, while onSwitchContentUrl records the switch and clears the failures, so the switch
 * cap only counts switches reported through it. Both methods are synchronized on the instance,
 * which guards the failure map and the switch deque.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Switches content URL when one download has failed maxTriesPerDownload times, or when failures of
 * one error type within the error window reach that type's allowance; but no more than
 * maxSwitchesPerWindow times within the switch window. A switch forgets the failures seen so far.
 */
public class SmoothStreamingContentUrlSwitchingPolicy implements ContentUrlSwitchingPolicy {
    private final int mMaxTriesPerDownload;
    private final ImmutableMap<ContentException.ContentError, Integer> mFailuresAllowedPerType;
    private final long mErrorWindowNanos;
    private final int mMaxSwitchesPerWindow;
    private final long mSwitchWindowNanos;
    private final Ticker mTicker;
    /**
     * Only error types with an allowance in mFailuresAllowedPerType get a deque, created on their
     * first failure; each holds ticker readings, oldest first.
     */
    private final Map<ContentException.ContentError, Deque<Long>> mFailureTimes = new EnumMap<>(ContentException.ContentError.class);
    private final Deque<Long> mSwitchTimes = new ArrayDeque<>();

    public SmoothStreamingContentUrlSwitchingPolicy(final int maxTriesPerDownload,
            @Nonnull final ImmutableMap<ContentException.ContentError, Integer> failuresAllowedPerType,
            @Nonnull final TimeSpan errorWindow, final int maxSwitchesPerWindow, @Nonnull final TimeSpan switchWindow) {
        this(maxTriesPerDownload, failuresAllowedPerType, errorWindow, maxSwitchesPerWindow, switchWindow, Ticker.systemTicker());
    }

    /**
     * Takes the clock as a Ticker; the public constructor passes the system ticker, whose
     * nanosecond readings match the window lengths taken in nanoseconds below.
     */
    SmoothStreamingContentUrlSwitchingPolicy(final int maxTriesPerDownload,
            @Nonnull final ImmutableMap<ContentException.ContentError, Integer> failuresAllowedPerType,
            @Nonnull final TimeSpan errorWindow, final int maxSwitchesPerWindow, @Nonnull final TimeSpan switchWindow,
            @Nonnull final Ticker ticker) {
        mMaxTriesPerDownload = maxTriesPerDownload;
        mFailuresAllowedPerType = Preconditions.checkNotNull(failuresAllowedPerType, "failuresAllowedPerType");
        mErrorWindowNanos = errorWindow.getTotalNanoSeconds();
        mMaxSwitchesPerWindow = maxSwitchesPerWindow;
        mSwitchWindowNanos = switchWindow.getTotalNanoSeconds();
        mTicker = Preconditions.checkNotNull(ticker, "ticker");
    }

    @Override
    public synchronized boolean shouldSwitchContentUrlOnFailure(final int retryCount, @Nonnull final ContentException failureCause) {
        final long now = mTicker.read();
        // The retry count alone can trigger a switch: with maxTriesPerDownload 3, a retryCount of
        // 3 or more sets this.
        boolean failedEnough = retryCount >= mMaxTriesPerDownload;

        final ContentException.ContentError error = failureCause.getErrorCode();
        final Integer allowed = error == null ? null : mFailuresAllowedPerType.get(error);
        if (allowed != null) {
            Deque<Long> times = mFailureTimes.get(error);
            if (times == null) {
                times = new ArrayDeque<>();
                mFailureTimes.put(error, times);
            }
            // The new failure is added before pruning and counting, so it counts toward the
            // allowance: with an allowance of 2 and one failure 1 s earlier inside a 10 s window,
            // the deque holds 2 and a switch is wanted.
            times.addLast(now);
            dropOlderThan(times, now - mErrorWindowNanos);
            failedEnough |= times.size() >= allowed;
        }

        dropOlderThan(mSwitchTimes, now - mSwitchWindowNanos);
        // The switch cap applies after pruning: with a cap of 2 and two switches inside the
        // window, this returns false however many failures there were, and a cap of 0 never allows
        // a switch.
        return failedEnough && mSwitchTimes.size() < mMaxSwitchesPerWindow;
    }

    @Override
    public synchronized void onSwitchContentUrl() {
        // Clearing the failures means counts from the old URL do not carry over; retryCount comes
        // from the caller and is not touched here.
        mSwitchTimes.addLast(mTicker.read());
        mFailureTimes.clear();
    }

    private static void dropOlderThan(@Nonnull final Deque<Long> times, final long oldestKept) {
        // Appends use ticker readings in time order, so pruning from the front can stop at the
        // first kept entry; an entry exactly at oldestKept is kept.
        while (!times.isEmpty() && times.peekFirst() < oldestKept) {
            times.removeFirst();
        }
    }
}
