package com.amazon.avod.util;

import com.amazon.avod.metrics.pmet.MetricParameterException;
import com.amazon.bolthttp.BoltException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Names failures for metrics.
 */
public final class ErrorCodeUtils {
    private static final String UNKNOWN = "Unknown";

    private ErrorCodeUtils() {
    }

    /**
     * The metric name of a failure: a Bolt failure is named by its cause; an exception that knows
     * its reportable form gives that, any other its simple class name.
     */
    @Nonnull
    public static String extractReportableMetric(@Nullable final Throwable exception) {
        Throwable failure = exception;
        if (failure instanceof BoltException) {
            failure = ((BoltException) failure).getComponentCause();
        }
        if (failure == null) {
            return UNKNOWN;
        }
        if (failure instanceof MetricParameterException) {
            return ((MetricParameterException) failure).toReportableString();
        }
        return failure.getClass().getSimpleName();
    }
}
