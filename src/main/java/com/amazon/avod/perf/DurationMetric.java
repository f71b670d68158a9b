/*
 * An immutable timer metric whose duration is already known when it is built. It stores a name, a
 * type list and a duration, and it never records a start time. Without a type list it uses the
 * single type "Metric".
 */
package com.amazon.avod.perf;

import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Working implementation of {@link TimerMetric}. {@link TimerMetricStateMachine} creates instances of
 * {@link DurationMetric} as needed.
 */
public class DurationMetric implements TimerMetric {
    /**
     * Returned by getStartTimeMillis in place of a real timestamp, since this metric holds only a
     * duration.
     */
    private static final long NO_START_TIME = -1;
    public static final ImmutableList<String> DEFAULT_TYPE_LIST = ImmutableList.of("Metric");

    private final String mMetricName;
    private final long mDurationMillis;
    private final ImmutableList<String> mTypeList;

    /**
     * Create {@link DurationMetric} using default type list.
     */
    public DurationMetric(@Nonnull final String name, @Nonnegative final long durationMillis) {
        this(name, DEFAULT_TYPE_LIST, durationMillis);
    }

    public DurationMetric(@Nonnull final String name,
                          @Nonnull final ImmutableList<String> typeList,
                          @Nonnegative final long durationMillis) {
        this.mMetricName = Preconditions.checkNotNull(name, "name");
        this.mTypeList = Preconditions.checkNotNull(typeList, "typeList");
        this.mDurationMillis = Preconditions2.checkNonNegativeWeakly(durationMillis, durationMillis,
                "durationMillis");
    }

    @Nonnull
    @Override
    public final String getName() {
        return mMetricName;
    }

    @Override
    public ImmutableList<String> getTypeList() {
        return mTypeList;
    }

    @Override
    public final long getStartTimeMillis() {
        return NO_START_TIME;
    }

    @Override
    @Nonnegative
    public final long getDurationMillis() {
        return mDurationMillis;
    }

    @Override
    public String toString() {
        // The type list prints in list form: name "Load" with the default list and 250 ms gives
        // "Metric[name=Load, type=[Metric], duration=250]".
        return String.format("Metric[name=%s, type=%s, duration=%s]", mMetricName, mTypeList, mDurationMillis);
    }

}
