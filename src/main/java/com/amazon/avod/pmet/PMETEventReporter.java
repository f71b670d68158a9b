package com.amazon.avod.pmet;

import com.amazon.avod.perf.CounterMetric;
import com.amazon.avod.perf.Profiler;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Reports different supported events of type CounterMetric to PMET.
 */
public class PMETEventReporter {

    /**
     * Reports the given CounterMetric to PMET.
     */
    public void reportCounterMetric(@Nonnull CounterMetric counterMetric) {
        // Rejects null here, so the failure names this argument instead of surfacing inside the
        // Profiler.
        Profiler.reportCounterMetric(Preconditions.checkNotNull(counterMetric, "metric"));
    }

}
