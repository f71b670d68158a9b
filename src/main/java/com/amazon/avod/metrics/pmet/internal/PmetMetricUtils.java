package com.amazon.avod.metrics.pmet.internal;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Utility methods to combine and validate data.
 */
public class PmetMetricUtils {

    /**
     * Given a matched set of parameters and parameter classes as well as a base string (e.g. resolved metric name),
     * append the reportable string of each parameter whose class matches the expected class, in order.
     */
    public static String appendParametersIfValid(@Nonnull final List<Class<? extends MetricParameter>> requiredParameterClasses,
                                                 @Nonnull final List<MetricParameter> parameters,
                                                 @Nonnull final String base) {

        Preconditions.checkNotNull(requiredParameterClasses, "classes");
        Preconditions.checkNotNull(parameters, "parameters");
        Preconditions.checkNotNull(base, "base");
        // On a size mismatch, the loop below stops at the shorter list. Surplus classes or
        // parameters contribute nothing.
        Preconditions2.checkStateWeakly(requiredParameterClasses.size() == parameters.size(),
                "Base (%s) expects %s parameters but was formatted with %s", base, requiredParameterClasses.size(), parameters.size());

        // Iterate through types and arguments at the same rate and append each argument that
        // matches its corresponding property class; a mismatching argument is skipped.
        final StringBuilder metricNameBuilder = new StringBuilder(base);

        Iterator<Class<? extends MetricParameter>> parameterClassIterator = requiredParameterClasses.iterator();
        Iterator<MetricParameter> parameterIterator = parameters.iterator();
        while (parameterClassIterator.hasNext() && parameterIterator.hasNext()) {
            final Class<? extends MetricParameter> nextParameterClass = parameterClassIterator.next();
            final MetricParameter nextParameter = parameterIterator.next();
            // Class-to-parameter matching is strictly by position, not by searching the list.
            final boolean typesMatch = nextParameterClass.isInstance(nextParameter);

            Preconditions2.checkStateWeakly(typesMatch, "Metric class mismatch! Expected %s, but got %s for parameter: %s",
                    nextParameterClass.getSimpleName(), nextParameter.getClass().getSimpleName(), nextParameter.toReportableString());

            if (typesMatch) {
                // Appended with nothing in between. Parameters reporting "A" and "B" on base "Err"
                // give "ErrAB"; separators must be supplied as parameters themselves.
                metricNameBuilder.append(nextParameter.toReportableString());
            }
        }

        return metricNameBuilder.toString();
    }

    /**
     * Places the separator type before each of the supplied parameter classes.
     */
    public static ImmutableList<Class<? extends MetricParameter>> intersperseSeparator(@Nonnull final ImmutableList<Class<? extends MetricParameter>> parameterClasses) {
        // Doubles the list: [A, B] becomes [Separator, A, Separator, B]. Types built this way line
        // up with parameters from intersperseColon. Empty input gives empty output.
        Preconditions.checkNotNull(parameterClasses, "parameters");

        final ImmutableList.Builder<Class<? extends MetricParameter>> parameterBuilder = ImmutableList.builder();
        for (final Class<? extends MetricParameter> parameter : parameterClasses) {
            parameterBuilder.add(Separator.class);
            parameterBuilder.add(parameter);
        }

        return parameterBuilder.build();
    }

    /**
     * Places a colon separator before each of the supplied parameters.
     */
    public static ImmutableList<MetricParameter> intersperseColon(@Nonnull final ImmutableList<MetricParameter> parameters) {
        // Doubles the list, with Separator.COLON before each parameter. Empty input gives empty
        // output.
        Preconditions.checkNotNull(parameters, "parameters");

        final ImmutableList.Builder<MetricParameter> parameterBuilder = ImmutableList.builder();
        for (final MetricParameter parameter : parameters) {
            parameterBuilder.add(Separator.COLON);
            parameterBuilder.add(parameter);
        }

        return parameterBuilder.build();
    }
}
