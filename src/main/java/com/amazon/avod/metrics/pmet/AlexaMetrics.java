package com.amazon.avod.metrics.pmet;

import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.PmetMetricUtils;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.metrics.pmet.util.Result;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/** Metrics related to Alexa-related operations. Please keep the ordering of the enums alphabetical
 * within metric type.
 */
public enum AlexaMetrics implements EnumeratedCounterMetricTemplate {
	
    /**
     * Success metric which tracks when Alexa operations succeed.
     */
    OPERATION_SUCCESS(
            /* name */ new MetricNameTemplate("Alexa",
                    /* parameters */ PmetMetricUtils.intersperseSeparator(
                            ImmutableList.<Class<? extends MetricParameter>>of(
                                                    AlexaOperations.class,
                                                    Result.class))
                    )
    ),

    /**
     * Failure metric which tracks when Alexa operations fail.
     */
    OPERATION_FAILURE(
            /* name */ new MetricNameTemplate("Alexa",
                    /* parameters */ PmetMetricUtils.intersperseSeparator(
                            ImmutableList.<Class<? extends MetricParameter>>of(
                                                    AlexaOperations.class,
                                                    AlexaMetricDetails.class,
                                                    Result.class))
                    )
    ),

    /**
     * Tracks each Alexa directive action.
     */
    DIRECTIVE_ACTION(
            /* name */ new MetricNameTemplate("Alexa", 
            		/* parameters */ PmetMetricUtils.intersperseSeparator(
                            ImmutableList.<Class<? extends MetricParameter>>of(
                                                    AlexaDirectives.class,
                                                    AlexaMetricDetails.class,
                                                    Result.class))
            		)
    );

    /**
     * All three constants share the prefix Alexa and differ only in their parameter classes.
     * OPERATION_SUCCESS and OPERATION_FAILURE are told apart only by the details parameter and the
     * Result value.
     */
    private final MetricNameTemplate mName;

    AlexaMetrics(final @Nonnull MetricNameTemplate name) {
        mName = Preconditions.checkNotNull(name, "name");
    }

    /**
     * Formats the metric type.
     * @param nameParameters The metric name parameters.
     * @param valueParameters The metric value parameters.
     * @return The validated metric.
     */
    @Override
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters,
                                         final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        // The two-argument form reduces to the name-only form, so Alexa metrics are always
        // counter-only and filed under ALEXA.
        return format(nameParameters);
    }

    /**
     * Specifies a name but not a value parameter.
     *
     * @param nameParameters The metric name parameters.
     * @return The validated metric.
     */
    public ValidatedCounterMetric format(final @Nonnull ImmutableList<MetricParameter> nameParameters) {
        Preconditions.checkNotNull(nameParameters, "nameParameters");

        // Callers pass name parameters without separators. intersperseColon inserts them so the
        // list lines up with the template, whose classes went through intersperseSeparator. Values
        // follow the template order, e.g. AlexaOperations, AlexaMetricDetails, Result for
        // OPERATION_FAILURE.
        return new ValidatedCounterMetric(mName.format(PmetMetricUtils.intersperseColon(nameParameters)),
                COUNTER_ONLY, MetricComponent.ALEXA);
    }
}
