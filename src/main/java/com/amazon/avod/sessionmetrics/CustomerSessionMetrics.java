/*
 * Defines the customer-session counter metrics as enum constants, each pairing one name template
 * with one value template. Every constant uses the same name template, built from the reporter's
 * CUSTOMER_SESSION string, and differs only in the value template that the reporter's static
 * factories supply. The reporter passes these constants to ValidatedCounterMetricBuilder, and
 * format turns a constant plus caller parameters into a ValidatedCounterMetric under the
 * CUSTOMER_SESSION component.
 */
package com.amazon.avod.sessionmetrics;

import com.amazon.avod.metrics.pmet.EnumeratedCounterMetricTemplate;
import com.amazon.avod.metrics.pmet.MetricComponent;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Contains all Customer Session Metrics that get recorded by the {@link com.amazon.avod.sessionmetrics.CustomerSessionManager}.
 */
public enum CustomerSessionMetrics implements EnumeratedCounterMetricTemplate {
    /**
     * This is the only constant built from the default value template; the others each use an
     * empty template with exactly one named value added.
     */
    CUSTOMER_SESSION_COUNT(new MetricNameTemplate(CustomerSessionMetricsReporter.CUSTOMER_SESSION),
            CustomerSessionMetricsReporter.getDefaultTemplate()),
    ERROR_COUNT(new MetricNameTemplate(CustomerSessionMetricsReporter.CUSTOMER_SESSION),
            CustomerSessionMetricsReporter.getErrorCountTemplate()),
    ERROR_FREE(new MetricNameTemplate(CustomerSessionMetricsReporter.CUSTOMER_SESSION),
            CustomerSessionMetricsReporter.getErrorFreeTemplate()),
    TOTAL_CRASH_COUNT(new MetricNameTemplate(CustomerSessionMetricsReporter.CUSTOMER_SESSION),
            CustomerSessionMetricsReporter.getTotalCrashCountTemplate()),
    FOREGROUND_CRASH_COUNT(new MetricNameTemplate(CustomerSessionMetricsReporter.CUSTOMER_SESSION),
            CustomerSessionMetricsReporter.getForegroundCrashCountTemplate()),
    BACKGROUND_CRASH_COUNT(new MetricNameTemplate(CustomerSessionMetricsReporter.CUSTOMER_SESSION),
            CustomerSessionMetricsReporter.getBackgroundCrashCountTemplate()),
    CRASH_FREE(new MetricNameTemplate(CustomerSessionMetricsReporter.CUSTOMER_SESSION),
            CustomerSessionMetricsReporter.getCrashFreeTemplate()),
    PROBLEM_FREE(new MetricNameTemplate(CustomerSessionMetricsReporter.CUSTOMER_SESSION),
            CustomerSessionMetricsReporter.getProblemFreeTemplate()),
    /**
     * The lone semicolon ends the constant list so that fields and the constructor can follow;
     * Java accepts the trailing comma before it.
     */
    ;

    /**
     * {@link MetricNameTemplate} associated with this enum.
     */
    private final MetricNameTemplate mNameTemplate;
    /**
     * {@link MetricValueTemplates} associated with this enum.
     */
    private final MetricValueTemplates mValueTemplates;

    /**
     * Constructor.
     * @param nameTemplate The enumeration's name template.
     * @param valueTemplates The enumeration's value templates.
     */
    private CustomerSessionMetrics(@Nonnull final MetricNameTemplate nameTemplate,
            @Nonnull final MetricValueTemplates valueTemplates) {
        // Enum constants are built when the class initializes, so a null name template would fail
        // here when the enum first loads, not later at report time.
        mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
        mValueTemplates = valueTemplates;

    }

    /**
     * Formats both templates with the caller's parameters and attaches
     * MetricComponent.CUSTOMER_SESSION, so every constant reports under the same component
     * whatever parameters are passed.
     */
    @Override
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters,
            final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
            return new ValidatedCounterMetric(mNameTemplate.format(nameParameters),
                    mValueTemplates.format(valueParameters), MetricComponent.CUSTOMER_SESSION);
    }
}
