package com.amazon.avod.perf;

import com.google.common.collect.ImmutableList;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * A group of {@link MarkerMetric}s that registers itself with the {@link Profiler} once: the first
 * {@link #registerMetricsIfNeeded()} registers what {@link #addMetrics} adds, later calls do nothing
 * (the profiler would otherwise see each marker twice).
 */
public abstract class RegistrableProfilerMetric {
    private final AtomicBoolean mIsRegistered = new AtomicBoolean(false);

    /**
     * Adds this group's metrics to the builder and returns it.
     */
    @Nonnull
    protected abstract ImmutableList.Builder<MarkerMetric> addMetrics(@Nonnull ImmutableList.Builder<MarkerMetric> metrics);

    public void registerMetricsIfNeeded() {
        if (mIsRegistered.compareAndSet(false, true)) {
            Profiler.registerMetrics(addMetrics(ImmutableList.<MarkerMetric>builder()).build());
        }
    }
}
