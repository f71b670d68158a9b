package com.amazon.avod.playback.perf;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * This class represents a particular counter metric.  Counters
 * collected are sums of their various values during their
 * interval to get their value.  Given an interval, their
 * values are as follows:
 *
 * Counter();        // +1
 * Counter(1);       // +1
 * Counter(4);       // +4
 * Counter(-1);      // -1
 * Counter(0);       // +0
 * Counter(-5);      // -5
 *
 * For a given counter metric name, the calculated metric value
 * would be +0.
 *
 *
 *
 * @see SimpleCounterMetric
 */
public class SimpleCounterMetric implements CounterMetric {

    /** {@link Metric} name. */
    private final String mCounterMetricName;

    /** {@link Metric} types. */
    private final ImmutableList<String> mTypeList;

    /** {@link Metric} value. */
    private final long mIncrementValue;

    /** Default {@link Metric} type for anonymous {@link SimpleCounterMetric}. */
    public static final ImmutableList<String> DEFAULT_TYPE_LIST = ImmutableList.of(CounterMetric.DEFAULT_TYPE);

    /**
     * Creates a new {@link SimpleCounterMetric}.  Counters increment
     * the given counter metric by 1.
     *
     * @param   counterName the name of this {@link Metric}.
     */
    public SimpleCounterMetric(@Nonnull final String counterName) {
        // Uses the type list ["Counter"] with an increment of 1.
        this(counterName, DEFAULT_TYPE_LIST);
    }

    /**
     * Creates a new {@link SimpleCounterMetric}.  Counters increment
     * the given counter metric by 1.
     *
     * @param   counterName the name of this {@link Metric}.
     * @param   typeList    the {@link Metric} type (how to report it).
     */
    public SimpleCounterMetric(@Nonnull final String counterName, @Nonnull final ImmutableList<String> typeList) {
        // The default increment is 1.
        this(counterName, typeList, 1);
    }

    /**
     * Creates a new {@link SimpleCounterMetric}.
     *
     * @param   name            the name of this {@link Metric}.
     * @param   incrementValue  the value when reported
     */
    public SimpleCounterMetric(@Nonnull final String name, final long incrementValue) {
        // Uses the default ["Counter"] type list with the given increment.
        this(name, DEFAULT_TYPE_LIST, incrementValue);
    }

    /**
     * Creates a new {@link SimpleCounterMetric}.
     *
     * @param   counterName     the name of this {@link Metric}.
     * @param   typeList        the type of {@link Metric} type (how to report it).
     * @param   incrementValue  the value when reported
     */
    public SimpleCounterMetric(@Nonnull final String counterName, @Nonnull final ImmutableList<String> typeList,
            final long incrementValue) {

        // Verify the requirements for the metric
        mCounterMetricName = Preconditions.checkNotNull(counterName, "counterName");
        // A null name or type list throws NullPointerException at construction.
        mTypeList = Preconditions.checkNotNull(typeList, "typeList");
        // Stored as given with no range check. In the class example, increments 1, 1, 4, -1, 0 and
        // -5 sum to 0.
        mIncrementValue = incrementValue;
    }

    @Override
    public String getName() {
        return mCounterMetricName;
    }

    @Override
    public ImmutableList<String> getTypeList() {
        return mTypeList;
    }

    @Override
    @Nonnegative
    public long getIncrementValue() {
        // Reporters sum these per metric name; counters of 4, -1 and 1 add to 4.
        return mIncrementValue;
    }

    @Override
    public String toString() {
        // The type list is printed in its list form, such as [Counter].
        return String.format("Metric[name=%s, type=%s, val=%s]",
                mCounterMetricName, mTypeList, mIncrementValue);
    }
}
