/*
 * Converts one finished CustomerSession into counter and timer metrics, and supplies the value
 * templates that the CustomerSessionMetrics constants are built from. Each template factory builds
 * a new template on every call, and all but the default one hold a single named value.
 * reportSession always reports one session count and three durations, and in between reports
 * error, crash and problem-free results that depend on the session's counters.
 */
package com.amazon.avod.sessionmetrics;

import com.amazon.avod.metrics.pmet.ValidatedCounterMetricBuilder;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Helper class for reporting the set of customer session metrics
 */
public class CustomerSessionMetricsReporter {

    /**
     * Public because the enum builds its name templates from it; being a compile-time constant
     * string, its value is inlined there rather than read through this class.
     */
    public static final String CUSTOMER_SESSION = "CustomerSession";
    private static final String ERROR_COUNT = "ErrorCount";
    private static final String ERROR_FREE = "ErrorFree";
    private static final String TOTAL_CRASH_COUNT = "TotalCrashCount";
    private static final String FOREGROUND_CRASH_COUNT = "ForegroundCrashCount";
    private static final String BACKGROUND_CRASH_COUNT = "BackgroundCrashCount";
    private static final String CRASH_FREE = "CrashFree";
    private static final String PROBLEM_FREE = "ProblemFree";
    private static final String FOREGROUND_MILLIS = "ForegroundMilliseconds";
    private static final String BACKGROUND_MILLIS = "BackgroundMilliseconds";
    private static final String TOTAL_MILLIS = "TotalMilliseconds";

    /**
     * Unlike the factories below, this starts from the default builder and adds no named value;
     * CUSTOMER_SESSION_COUNT uses it.
     */
    @Nonnull
    public static MetricValueTemplates getDefaultTemplate() {
        return MetricValueTemplates.defaultBuilder().build();
    }

    @Nonnull
    public static MetricValueTemplates getErrorCountTemplate() {
        return MetricValueTemplates.emptyBuilder()
                .add(ERROR_COUNT)
                .build();
    }

    @Nonnull
    public static MetricValueTemplates getErrorFreeTemplate() {
        return MetricValueTemplates.emptyBuilder()
                .add(ERROR_FREE)
                .build();
    }

    @Nonnull
    public static MetricValueTemplates getTotalCrashCountTemplate() {
        return MetricValueTemplates.emptyBuilder()
                .add(TOTAL_CRASH_COUNT)
                .build();
    }

    @Nonnull
    public static MetricValueTemplates getForegroundCrashCountTemplate() {
        return MetricValueTemplates.emptyBuilder()
                .add(FOREGROUND_CRASH_COUNT)
                .build();
    }

    @Nonnull
    public static MetricValueTemplates getBackgroundCrashCountTemplate() {
        return MetricValueTemplates.emptyBuilder()
                .add(BACKGROUND_CRASH_COUNT)
                .build();
    }

    @Nonnull
    public static MetricValueTemplates getCrashFreeTemplate() {
        return MetricValueTemplates.emptyBuilder()
                .add(CRASH_FREE)
                .build();
    }

    @Nonnull
    public static MetricValueTemplates getProblemFreeTemplate() {
        return MetricValueTemplates.emptyBuilder()
                .add(PROBLEM_FREE)
                .build();
    }

    /**
     * Report the session metrics.
     */
    public void reportSession(@Nonnull final CustomerSession customerSession) {
        // A null session fails fast here, before any metric is reported, so no partial set of
        // metrics goes out.
        Preconditions.checkNotNull(customerSession, "customerSession");

        // One session count is reported per call, so the number of reported sessions equals the
        // number of calls.
        new ValidatedCounterMetricBuilder(CustomerSessionMetrics.CUSTOMER_SESSION_COUNT).report();

        final int errorCount = customerSession.getTotalErrorCount();
        // Exactly one of the two error metrics is reported: with 0 errors the ERROR_FREE counter,
        // otherwise ERROR_COUNT incremented by the count, e.g. 3 errors adds 3.
        if (errorCount == 0) {
            new ValidatedCounterMetricBuilder(CustomerSessionMetrics.ERROR_FREE).report();
        } else {
            new ValidatedCounterMetricBuilder(CustomerSessionMetrics.ERROR_COUNT).setIncrementValue(errorCount).report();
        }

        final int totalCrashCount = customerSession.getTotalCrashCount();
        // With 2 foreground and 0 background crashes this takes the else branch: it adds 2 to
        // FOREGROUND_CRASH_COUNT, skips BACKGROUND_CRASH_COUNT, and adds 2 to TOTAL_CRASH_COUNT,
        // while CRASH_FREE and PROBLEM_FREE are not reported.
        if (totalCrashCount == 0) {
            new ValidatedCounterMetricBuilder(CustomerSessionMetrics.CRASH_FREE).report();
        } else {
            final int foregroundCrashCount = customerSession.getForegroundCrashCount();
            // Foreground and background counters are each reported only when positive, so a zero
            // count sends nothing for that side.
            if (foregroundCrashCount > 0) {
                new ValidatedCounterMetricBuilder(CustomerSessionMetrics.FOREGROUND_CRASH_COUNT).setIncrementValue(foregroundCrashCount).report();
            }

            final int backgroundCrashCount = customerSession.getBackgroundCrashCount();
            if (backgroundCrashCount > 0) {
                new ValidatedCounterMetricBuilder(CustomerSessionMetrics.BACKGROUND_CRASH_COUNT).setIncrementValue(backgroundCrashCount).report();
            }

            // The total comes from its own getter, not from adding the two values above.
            new ValidatedCounterMetricBuilder(CustomerSessionMetrics.TOTAL_CRASH_COUNT).setIncrementValue(totalCrashCount).report();
        }

        // Reported only when both counters are zero, so it matches sessions that reported both
        // ERROR_FREE and CRASH_FREE.
        if (errorCount == 0 && totalCrashCount == 0) {
            new ValidatedCounterMetricBuilder(CustomerSessionMetrics.PROBLEM_FREE).report();
        }

        // The foreground and background times are reported as separate duration metrics under the
        // same CUSTOMER_SESSION name.
        Profiler.reportTimerMetric(new DurationMetric(CUSTOMER_SESSION, ImmutableList.of(FOREGROUND_MILLIS), customerSession.getTotalForegroundMillis()));
        Profiler.reportTimerMetric(new DurationMetric(CUSTOMER_SESSION, ImmutableList.of(BACKGROUND_MILLIS), customerSession.getTotalBackgroundMillis()));

        // The total is the sum of the two getters, e.g. 60000 ms foreground plus 30000 ms
        // background gives 90000 ms.
        final long totalMillis = customerSession.getTotalForegroundMillis() + customerSession.getTotalBackgroundMillis();
        Profiler.reportTimerMetric(new DurationMetric(CUSTOMER_SESSION, ImmutableList.of(TOTAL_MILLIS), totalMillis));
    }
}
