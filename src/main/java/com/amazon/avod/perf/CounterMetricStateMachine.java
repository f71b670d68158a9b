/*
 * Keeps a running count for one named counter metric. The Conditional is evaluated on each
 * onMarker call, and the increment (default 1) is added only when it reports FINISHED. reset
 * zeroes the count and resets the Conditional for a new cycle. The count is not returned by any
 * getter here; it is only shown through toString.
 */
package com.amazon.avod.perf;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Tracks the marker state machine which controls this metric
 */
public class CounterMetricStateMachine implements MarkerMetric, CounterMetric {
    private static final long DEFAULT_INCREMENT = 1L;
    private static final String METRIC_TYPE = "Counter";

    private final String mMetricName;
    private final Conditional mConditional;
    private final long mIncrementValue;

    private long mCount = 0;

    public CounterMetricStateMachine(@Nonnull final String name, @Nonnull final Conditional conditional) {
        this(name, conditional, DEFAULT_INCREMENT);
    }

    public CounterMetricStateMachine(@Nonnull final String name,
                              @Nonnull final Conditional conditional,
                              final long incrementValue) {
        Preconditions.checkNotNull(name, "name");
        // Uses checkState, so a name such as "a b" or "a,b" throws IllegalStateException rather
        // than IllegalArgumentException.
        Preconditions.checkState(
                !name.contains(",") && !name.contains(" "),
                "metric names can not contain commas or spaces");

        this.mMetricName = name;
        this.mConditional = Preconditions.checkNotNull(conditional, "conditional");
        // Not range-checked, so any long, including zero or a negative value, is accepted.
        this.mIncrementValue = incrementValue;
    }

    @Override
    public long getIncrementValue() {
        return mIncrementValue;
    }

    @Override
    public boolean onMarker() {
        boolean incremented = false;
        // Every result other than FINISHED leaves the count alone and returns false. With an
        // increment of 5, two FINISHED results give a count of 10.
        switch (mConditional.evaluate()) {
            case FINISHED:
                mCount += mIncrementValue;
                incremented = true;
                break;
            default:
                break;
        }
        return incremented;
    }

    @Override
    public void reset() {
        mCount = 0;
        // The conditional is reset together with the count, so the next markers are evaluated from
        // its starting state.
        mConditional.reset();
    }

    @Override
    @Nonnull
    public String getName() {
        return mMetricName;
    }

    @Override
    @Nonnull
    public ImmutableList<String> getTypeList() {
        return ImmutableList.of(METRIC_TYPE);
    }

    @Override
    public String toString() {
        return String.format("Metric[name=%s, type=%s, count=%s]", mMetricName, METRIC_TYPE, mCount);
    }
}
