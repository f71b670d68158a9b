package com.amazon.avod.metrics.pmet;

import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Metrics for issues related to the AVOD Framework component.
 * Please keep the ordering of the enums alphabetical within metric type.
 */
public enum AVODFrameworkMetrics implements EnumeratedCounterMetricTemplate {
    /**
     * Metric for when an activity was not stopped.
     */
    ACTIVITY_NOT_STOPPED(
            /* name */ new MetricNameTemplate(
                    "AVODFramework:ActivityNotStopped",
                    ImmutableList.of(ActivitySimpleNameMetric.class))
    );

    private final MetricNameTemplate mNameTemplate;

    AVODFrameworkMetrics(final @Nonnull MetricNameTemplate nameTemplate) {
        mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
    }

    /**
     * Formats the metric type.
     * @param nameParameters The metric name parameters.
     * @param valueParameters The metric value parameters.
     * @return The validated metric.
     */
    public ValidatedCounterMetric format(final @Nonnull ImmutableList<MetricParameter> nameParameters,
                                         final @Nonnull ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        Preconditions.checkNotNull(nameParameters, "nameParameters");

        // The template's only parameter class is ActivitySimpleNameMetric, so nameParameters
        // should hold one such value. Every constant reports COUNTER_ONLY under the AVOD_FRAMEWORK
        // component.
        return new ValidatedCounterMetric(mNameTemplate.format(nameParameters),
                COUNTER_ONLY, MetricComponent.AVOD_FRAMEWORK);
    }
}
