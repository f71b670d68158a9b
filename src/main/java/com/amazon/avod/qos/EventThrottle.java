package com.amazon.avod.qos;

import com.amazon.avod.util.sequence.AbstractIntSequence;
import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Spaces out repeated events: after an event, the next one may be sent only once the next interval
 * of the sequence (in the given unit, seconds by default) has passed. The first event always may.
 */
public class EventThrottle {
    private final AbstractIntSequence mIntervals;
    private final TimeUnit mUnit;
    private final Ticker mTicker;
    private long mLastEventNanos;
    private long mCurrentIntervalNanos;
    private boolean mHasSentEvent = false;

    public EventThrottle(@Nonnull final AbstractIntSequence intervals) {
        this(intervals, TimeUnit.SECONDS);
    }

    public EventThrottle(@Nonnull final AbstractIntSequence intervals, @Nonnull final TimeUnit unit) {
        this(intervals, unit, Ticker.systemTicker());
    }

    EventThrottle(@Nonnull final AbstractIntSequence intervals, @Nonnull final TimeUnit unit, @Nonnull final Ticker ticker) {
        mIntervals = Preconditions.checkNotNull(intervals, "intervals");
        mUnit = Preconditions.checkNotNull(unit, "unit");
        mTicker = Preconditions.checkNotNull(ticker, "ticker");
    }

    public synchronized boolean shouldSendEvent() {
        return !mHasSentEvent || mTicker.read() - mLastEventNanos >= mCurrentIntervalNanos;
    }

    /**
     * Records that an event was sent now and moves on to the next interval.
     */
    public synchronized void onEvent() {
        mHasSentEvent = true;
        mLastEventNanos = mTicker.read();
        mCurrentIntervalNanos = mUnit.toNanos(mIntervals.getNextValue());
    }
}
