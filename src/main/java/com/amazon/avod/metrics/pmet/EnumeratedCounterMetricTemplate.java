/*
 * Declares how the counter builder turns its collected name parameters and per-value parameter
 * lists into a validated counter metric.
 */
package com.amazon.avod.metrics.pmet;

import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.google.common.collect.ImmutableList;

/**
 * A template for formatting counter metrics.
 */
public interface EnumeratedCounterMetricTemplate {

    ImmutableList<String> COUNTER_ONLY = ImmutableList.of("Counter");

    /**
     * EnumeratedCounterMetricBuilder.toCounter calls this once with everything it collected.
     */
    ValidatedCounterMetric format(ImmutableList<MetricParameter> nameParameters, ImmutableList<ImmutableList<MetricParameter>> valueParameters);
}
