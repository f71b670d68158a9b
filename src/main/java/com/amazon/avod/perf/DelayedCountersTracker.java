package com.amazon.avod.perf;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Adds up counter increments and reports them to the {@link Profiler} only when
 * {@link #submit()} is called: one {@link SimpleCounterMetric} per counter name and type, with
 * the sum of its increments.
 */
public class DelayedCountersTracker {
    private final Map<String, Map<String, Long>> mCounters = new HashMap<>();

    /**
     * Adds {@code value} to the counter {@code name} under each of {@code types}.
     */
    public synchronized void incrementCounter(@Nonnull final String name, @Nonnull final ImmutableList<String> types,
            final long value) {
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkNotNull(types, "types");
        Map<String, Long> byType = mCounters.get(name);
        if (byType == null) {
            byType = new HashMap<>();
            mCounters.put(name, byType);
        }
        for (final String type : types) {
            final Long current = byType.get(type);
            byType.put(type, (current == null ? 0L : current) + value);
        }
    }

    /**
     * Reports the counters gathered since the last submit and starts again from zero.
     */
    public void submit() {
        final Map<String, Map<String, Long>> counters;
        synchronized (this) {
            counters = new HashMap<>(mCounters);
            mCounters.clear();
        }
        for (final Map.Entry<String, Map<String, Long>> counter : counters.entrySet()) {
            for (final Map.Entry<String, Long> type : counter.getValue().entrySet()) {
                Profiler.reportCounterMetric(
                        new SimpleCounterMetric(counter.getKey(), ImmutableList.of(type.getKey()), type.getValue()));
            }
        }
    }
}
