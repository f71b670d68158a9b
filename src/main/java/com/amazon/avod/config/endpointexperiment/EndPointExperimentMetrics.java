/*
 * Counter metrics that EndPointExperimentManager reports when it overrides the startup-config
 * endpoint. One pair covers a switch to the default endpoint and one a switch to edge cache, and
 * each pair has a variant for when the chosen URL shares its authority with the fallback URL. Each
 * constant holds a fixed name template, and format turns it into a counter metric.
 */
package com.amazon.avod.config.endpointexperiment;

import com.amazon.avod.metrics.pmet.EnumeratedCounterMetricTemplate;
import com.amazon.avod.metrics.pmet.MetricComponent;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Holds all the metrics which are related to the edge cache GetAppStartupConfig experiment.
 */
public enum EndPointExperimentMetrics implements EnumeratedCounterMetricTemplate {
    END_POINT_SWITCH_DEFAULT(new MetricNameTemplate("EP_SW_DEFAULT")),
    END_POINT_SWITCH_DEFAULT_FALLBACK_URL(new MetricNameTemplate("EP_SW_FALLBACK")),
    END_POINT_SWITCH_EDGE_CACHE(new MetricNameTemplate("EP_SW_EDGE_CACHE")),
    END_POINT_SWITCH_EDGE_CACHE_FALLBACK_URL(new MetricNameTemplate("EP_SW_EDGE_CACHE_FALLBACK"));

    private final MetricNameTemplate mNameTemplate;

    private EndPointExperimentMetrics(@Nonnull final MetricNameTemplate nameTemplate) {
        mNameTemplate = checkNotNull(nameTemplate, "nameTemplate");
    }

    @Override
    public ValidatedCounterMetric format(
            final @Nonnull ImmutableList<MetricParameter> nameParameters,
            final @Nonnull ImmutableList<ImmutableList<MetricParameter>> extraParameters) {
        checkNotNull(nameParameters, "nameParameters");
        // Only the name parameters feed the metric name; extraParameters is neither checked nor
        // used.
        return new ValidatedCounterMetric(mNameTemplate.format(nameParameters), COUNTER_ONLY, MetricComponent.FONT_OVERRIDE);
    }
}
