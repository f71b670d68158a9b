package com.amazon.avod.metrics.pmet.internal;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A class for formatting metric names by validating parameters.
 */
public class MetricNameTemplate {

    private final String mBaseName;
    private final List<Class<? extends MetricParameter>> mRequiredParameterClasses;

    /**
     * Constructs a {@link MetricNameTemplate} for metric names with no required data.
     *
     * @param baseName the base name
     */
    public MetricNameTemplate(@Nonnull final String baseName) {
        // With no required classes, nothing is appended, so format returns the base name
        // unchanged.
        this(baseName, ImmutableList.<Class<? extends MetricParameter>>of());
    }

    /**
     * Constructs a {@link MetricNameTemplate} for metric names that include parameter strings whose
     * types are checked against the given classes.
     *
     * @param baseName a base metric name to which the metric data is appended
     * @param requiredParameterClasses the types for parameters, in order
     */
    public MetricNameTemplate(@Nonnull final String baseName, @Nonnull final List<Class<? extends MetricParameter>> requiredParameterClasses) {
        mBaseName = Preconditions.checkNotNull(baseName, "baseName");
        mRequiredParameterClasses = Preconditions.checkNotNull(requiredParameterClasses, "requiredParameterClasses");
    }

    /**
     * Utilize our baseName and a list of given parameters to construct a metric name.
     *
     * @param parameters the parameters for this metric name.
     *
     * @return the base name followed by each parameter that matched its required class.
     */
    public String format(@Nonnull final ImmutableList<MetricParameter> parameters) {
        Preconditions.checkNotNull(parameters, "parameters");

        // Parameters whose class does not match are dropped, not substituted. Example: base
        // "Play", classes [A, B], parameters [a, x] where x is not a B gives "Play" plus a's
        // string. Separators are not added here; they must arrive as parameters.
        final String metricName = PmetMetricUtils.appendParametersIfValid(mRequiredParameterClasses, parameters, mBaseName);

        return metricName;
    }
}
