package com.amazon.avod.playback.perf;

import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * This class represents an arbitrary metric with a known duration.
 *
 * Because this {@link Metric} doesn't provide a start time, the metric won't be reported at a specific
 * point in time.  This metric is useful to associate a duration value with a point in
 * time, but the start and end time of the metric are unknown.
 *
 *
 */
public class DurationMetric implements TimerMetric {
    /** {@link Metric} names. */
    private final String mMetricName;

    /** {@link Metric} types. */
    private final ImmutableList<String> mTypeList;

    /** Duration of the {@link Metric}. */
    private final long mDurationMillis;

    /** Impossible start time value for {@link Metric}. */
    private static final long NO_START_TIME = -1;

    /** Default {@link Metric} type for anonymous {@link DurationMetric}. */
    public static final ImmutableList<String> DEFAULT_TYPE_LIST = ImmutableList.of("Metric");

    /**
     * Creates a new {@link DurationMetric}.
     *
     * @param   name            the {@link Metric} name.
     * @param   durationMillis  the duration of the {@link Metric}.
     */
    public DurationMetric(@Nonnull final String name, @Nonnegative final long durationMillis) {
        // Uses the type list ["Metric"], the same default as SimpleTimerMetric.
        this(name, DEFAULT_TYPE_LIST, durationMillis);
    }

    /**
     * Creates a new {@link DurationMetric}.
     *
     * @param   name            the {@link Metric} name.
     * @param   typeList        the various types of this {@link Metric}.
     * @param   durationMillis  the duration of the {@link Metric}.
     */
    public DurationMetric(@Nonnull final String name, @Nonnull final ImmutableList<String> typeList, @Nonnegative final long durationMillis) {
        // A null name or type list throws NullPointerException here, at construction.
        mMetricName = Preconditions.checkNotNull(name, "name");
        mTypeList = Preconditions.checkNotNull(typeList, "typeList");
        mDurationMillis = Preconditions2.checkNonNegativeWeakly(durationMillis, durationMillis, "durationMillis");
    }

    @Override
    public final String getName() {
        return mMetricName;
    }

    @Override
    public ImmutableList<String> getTypeList() {
        return mTypeList;
    }

    @Override
    @Nonnegative public final long getDurationMillis() {
        return mDurationMillis;
    }

    @Override
    public final long getStartTimeMillis() {
        // Always -1, below any real start time, so Conditional.notRunning reports FINISHED for
        // every DurationMetric.
        return NO_START_TIME;
    }

    @Override
    public String toString() {
        // The start time is left out because it is fixed at -1.
        return String.format("Metric[name=%s, type=%s, duration=%s]", mMetricName, mTypeList, mDurationMillis);
    }
}
