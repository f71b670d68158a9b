package com.amazon.avod.perf;

import com.amazon.avod.util.Preconditions2;
import com.amazon.client.metrics.common.Priority;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * An enum that represents the value of the priority that a metric is prioritized with for uploading.
 */
public enum MetricPriority {

    /**
     * High priority metrics
     */
    HIGH,

    /**
     * Normal priority metrics
     */
    NORMAL;

    /**
     * A bi-directional map between the {@see Priority} enum and {@see MetricPriority} enum.
     * We only include the metric priorities we care about.
     */
    private static final ImmutableBiMap<Priority, MetricPriority> PRIORITY_TO_METRIC_PRIORITY =
            Preconditions2.checkFullKeyMappingWithBlacklist(
                    Priority.class,
                    ImmutableBiMap.<Priority, MetricPriority>of(
                            Priority.HIGH, HIGH,
                            Priority.NORMAL, NORMAL),
                    ImmutableSet.<Priority>builder()
                            .add(Priority.RESERVED_FOR_LOCATION_SERVICE)
                            .add(Priority.RESERVED_FOR_NON_ANONYMOUS_METRICS)
                            .add(Priority.CRITICAL)
                            .build());

    /**
     * Method to lookup the {@see Priority} value given a {@see MetricPriority}
     */
    public static Priority lookup(@Nonnull final MetricPriority metricPriority) {
        // Looks up through the inverse map, which holds HIGH and NORMAL. Both constants are
        // mapped, so the NORMAL fallback applies only to a constant missing from the map. The
        // three excluded Priority values never come out of this method.
        return PRIORITY_TO_METRIC_PRIORITY.inverse().getOrDefault(metricPriority, Priority.NORMAL);
    }
}
