package com.amazon.avod.playback.perf;

import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Default implementation of a timer-based {@link TimerMetric}.
 *
 *
 */
public class SimpleTimerMetric implements TimerMetric {

    /** {@link Metric} names. */
    private final String mMetricName;

    /** {@link Metric} types. */
    private final ImmutableList<String> mTypeList;

    /** Start time of the {@link Metric}. */
    private final long mStartTimeMillis;

    /** Duration of the {@link Metric}. */
    private final long mDurationMillis;

    /** Default {@link Metric} type for anonymous {@link SimpleTimerMetric}. */
    public static final ImmutableList<String> DEFAULT_TYPE_LIST = ImmutableList.of("Metric");

    /**
     * Creates a new {@link SimpleTimerMetric}.
     *
     * @param   name            the {@link Metric} name.
     * @param   startTimeMillis the start time of the {@link Metric}.
     * @param   durationMillis  the duration of the {@link Metric}.
     */
    public SimpleTimerMetric(@Nonnull final String name, final long startTimeMillis, @Nonnegative final long durationMillis) {
        // Uses the type list ["Metric"], the same default as DurationMetric.
        this(name, DEFAULT_TYPE_LIST, startTimeMillis, durationMillis);
    }

    /**
     * Creates a new {@link SimpleTimerMetric}.
     *
     * @param   name            the {@link Metric} name.
     * @param   typeList        the types of this {@link Metric}.
     * @param   startTimeMillis the absolute start time of the {@link Metric}.
     * @param   durationMillis  the duration of the {@link Metric}.
     */
    public SimpleTimerMetric(@Nonnull final String name, @Nonnull final ImmutableList<String> typeList, final long startTimeMillis,
            @Nonnegative final long durationMillis) {
        // Values are stored as given with no checks, so a null name or type list is kept.
        mMetricName = name;
        mTypeList = typeList;
        // A negative start time makes Conditional.notRunning report FINISHED, just as for
        // DurationMetric.
        mStartTimeMillis = startTimeMillis;
        mDurationMillis = durationMillis;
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
    public final long getStartTimeMillis() {
        return mStartTimeMillis;
    }

    @Override
    @Nonnegative public final long getDurationMillis() {
        return mDurationMillis;
    }

    @Override
    public String toString() {
        // The start time is left out, so two timers differing only in start time print alike.
        return String.format("Metric[name=%s, type=%s, duration=%s]", mMetricName, mTypeList, mDurationMillis);
    }
}
