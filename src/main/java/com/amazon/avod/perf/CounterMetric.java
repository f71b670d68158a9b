package com.amazon.avod.perf;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Represents a metric that is defined by a counter.  Counts are additive over the period
 * of the entire experiment.
 *
 *
 * @see Metric
 */
public interface CounterMetric extends Metric {

    /**
     * Default {@link Metric} type for anonymous {@link CounterMetric}.
     */
    public static final String DEFAULT_TYPE = "Counter";

    /**
     * Returns the value to add to the counter.
     *
     * When a metric is reported, each of the matching {@link CounterMetric}
     * are collected.  The sum of all {@link CounterMetric} for a given
     * metric name is recorded as the value for that metric name.
     *
     * @return  the value to add to the corresponding counter.
     */
    @Nonnegative
    public long getIncrementValue();

    /**
     * The priority the counter is reported with; counters without one report at normal priority.
     */
    @Nonnull
    default MetricPriority getPriority() {
        return MetricPriority.NORMAL;
    }
}
