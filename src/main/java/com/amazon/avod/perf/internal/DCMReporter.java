/*
 * Forwards timer and counter metrics to a DcmCleanServiceMetricsCollector, recording each metric
 * once for every entry in its type list. Trace, marker and profiler start and stop callbacks do
 * nothing. The collector given at construction is the only state, and every recorded metric goes
 * through it.
 */
package com.amazon.avod.perf.internal;

import android.content.Context;
import android.util.Log;

import com.amazon.avod.metrics.DcmCleanServiceMetricsCollector;
import com.amazon.avod.perf.CounterMetric;
import com.amazon.avod.perf.Extra;
import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.MetricPriority;
import com.amazon.avod.perf.TimerMetric;

import javax.annotation.Nullable;

/**
 * Reports metrics to {@link DcmCleanServiceMetricsCollector}.
 */
public final class DCMReporter implements ProfilerListener {
    private final DcmCleanServiceMetricsCollector mMetricsCollector;

    /**
     * Constructs an instance of this reporter with the given collector.
     *
     * @param metricsCollector Collector to report metrics
     */
    public DCMReporter(final DcmCleanServiceMetricsCollector metricsCollector) {
        mMetricsCollector = metricsCollector;
    }

    // Traces are not needed for recording metrics.
    @Override
    public void onTraceBegin(final Trace trace) {
        
    }

    @Override
    public void onTraceEnd(final Trace trace) {
    
    }

    @Override
    public void onTimerMetric(final TimerMetric timerMetric) {
        final long duration = timerMetric.getDurationMillis();
        final String name = timerMetric.getName();
        // A negative duration is logged as a warning and dropped, so nothing is recorded for any
        // of its types.
        if (duration < 0) {
            Log.w("Profiler", String.format("Not recording metric. Duration %s < 0: %s", duration, timerMetric));
            return;
        }
        // One timer per type, each with the same name and duration; an empty type list records
        // nothing.
        for (final String type : timerMetric.getTypeList()) {
            mMetricsCollector.recordTimer(name, type, duration);
        }
    }

    @Override
    public void onCounterMetric(final CounterMetric counterMetric) {
        final String name = counterMetric.getName();
        final long value = counterMetric.getIncrementValue();
        final MetricPriority priority = counterMetric.getPriority();
        // As with timers, each type gets its own counter entry carrying the metric's priority. No
        // value check is made here, so negative increments pass through.
        for (final String type : counterMetric.getTypeList()) {
            mMetricsCollector.recordCounter(name, type, value, priority);
        }
    }

    @Override 
    public void onMarker(final Marker marker, @Nullable final Extra extra) {
    }

    @Override
    public void onProfilerStart() {
    }

    @Override
    public void onProfilerStop(@Nullable final Context context) {
    }
}
