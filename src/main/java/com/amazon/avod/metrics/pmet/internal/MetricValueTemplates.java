package com.amazon.avod.metrics.pmet.internal;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class for formatting metric values.
 */
public class MetricValueTemplates {

    /**
     * Parallel lists: base i is formatted with parameter classes i. The constructor enforces equal
     * sizes.
     */
    private final ImmutableList<String> mBaseNames;
    private final ImmutableList<ImmutableList<Class<? extends MetricParameter>>> mRequiredParameterClasses;

    /**
     * Constructs a {@link MetricValueTemplates} that contains a 0-parameter single naming mode
     * (to use for either deriving new metrics or for one-off counters).
     *
     * @return a {@link MetricValueTemplates} which generates one metric name with no parameters.
     */
    public static MetricValueTemplates counterOnly() {
        // Expects exactly one empty parameter list and formats to ["Counter"].
        return defaultBuilder().build();
    }

    /**
     * Constructs a Builder that already contains the required generic counter metric.
     *
     * @return a {@link MetricValueTemplates.Builder} which starts with a metric name with no parameters.
     */
    public static Builder defaultBuilder() {
        // The first parameter list passed to format must be empty, to match the leading "Counter"
        // base.
        return new Builder(true);
    }

    /**
     * Constructs an empty Builder.
     *
     * @return a {@link MetricValueTemplates.Builder} with no base names.
     */
    public static Builder emptyBuilder() {
        return new Builder(false);
    }

    /**
     * @see #defaultBuilder()
     * @see #emptyBuilder()
     */
    private MetricValueTemplates(@Nonnull final ImmutableList<String> baseNames,
                                 @Nonnull final ImmutableList<ImmutableList<Class<? extends MetricParameter>>> requiredParameterClasses) {
        mBaseNames = Preconditions.checkNotNull(baseNames, "baseNames");
        mRequiredParameterClasses = Preconditions.checkNotNull(requiredParameterClasses, "requiredParameterClasses");

        // This check cannot fail through Builder, because Builder appends a base and its types
        // together. It throws IllegalStateException otherwise.
        Preconditions.checkState(mBaseNames.size() == mRequiredParameterClasses.size(),
                "MetricValueTemplates requires a parameter list for each base name provided; got %d names and %d lists",
                mBaseNames.size(), mRequiredParameterClasses.size());
    }

    /**
     * Utilize our base names and a list of given parameters to construct a set of metric values.
     *
     * @param allParameters a list of lists of {@link MetricParameter} objects, each of which needs to
     *                      match the template type that was used in the same order to construct this
     *                      {@link MetricValueTemplates} object.
     *
     * @return a list of metric value argument strings which matched the provided parameters.
     */
    public ImmutableList<String> format(@Nonnull final ImmutableList<ImmutableList<MetricParameter>> allParameters) {
        Preconditions.checkNotNull(allParameters, "allParameters");
        // If execution continues after a size mismatch, the loop below stops at the shortest list.
        // Extra parameter lists are ignored, and missing ones drop the trailing bases.
        Preconditions2.checkStateWeakly(mRequiredParameterClasses.size() == allParameters.size(),
               "Bases (%s) expect %s parameter lists but was formatted with %s",
               mBaseNames, mRequiredParameterClasses.size(), allParameters.size());

        // This needs to generate metric values sorted in the same order as we supplied the names and types
        final Iterator<ImmutableList<Class<? extends MetricParameter>>> typesIterator = mRequiredParameterClasses.iterator();
        final Iterator<ImmutableList<MetricParameter>> parametersIterator = allParameters.iterator();
        final Iterator<String> baseIterator = mBaseNames.iterator();

        final ImmutableList.Builder<String> metricValuesBuilder = ImmutableList.builder();

        while (typesIterator.hasNext() && parametersIterator.hasNext() && baseIterator.hasNext()) {
            final ImmutableList<Class<? extends MetricParameter>> types = typesIterator.next();
            final ImmutableList<MetricParameter> parameters = parametersIterator.next();

            final String metricValue = PmetMetricUtils.appendParametersIfValid(types, parameters, baseIterator.next());

            // The value starts from its base, so it is empty only for an empty base. Dropping it
            // shortens the result, so positions then no longer line up with the bases.
            if (!Strings.isNullOrEmpty(metricValue)) {
                metricValuesBuilder.add(metricValue);
            }
        }

        return metricValuesBuilder.build();
    }

    /**
     * Given a number of either null or singly-parameterized arguments, combine them into
     * valid input for {@link #format(ImmutableList)} by placing them into an outer list and
     * replacing the null values with empty lists.
     *
     * @param nullableParameters a list of objects that are either singly-parametrized (possibly
     *                           with a value of null), or the entire array is itself null.
     * @return a list of lists ready to be passed in to {@link #format(ImmutableList)}
     */
    public static ImmutableList<ImmutableList<MetricParameter>> combineIndividualParameters(@Nullable MetricParameter ... nullableParameters) {
        // A null varargs array, as from passing (MetricParameter[]) null, gives an empty outer
        // list. A single null argument instead gives [[]].
        if (nullableParameters == null) {
            return ImmutableList.of();
        }

        final ImmutableList.Builder<ImmutableList<MetricParameter>> allParametersBuilder = ImmutableList.builder();
        for (MetricParameter parameter : nullableParameters) {
            // A null element keeps its position as an empty list. Example: (a, null) gives [[a],
            // []], so the second base is formatted with no parameters.
            allParametersBuilder.add(parameter == null ? ImmutableList.<MetricParameter>of() : ImmutableList.of(parameter));
        }
        return allParametersBuilder.build();
    }

    /**
     * A builder for {@link MetricValueTemplates}.
     */
    public static class Builder {
        private final ImmutableList.Builder<String> mBases;
        private final ImmutableList.Builder<ImmutableList<Class<? extends MetricParameter>>> mParameterTypes;

        /**
         * With includeCounters, "Counter" with no types is always the first base. Callers'
         * parameter lists must start with an empty list to match it.
         */
        private Builder(final boolean includeCounters) {
            mBases = new ImmutableList.Builder<>();
            mParameterTypes = new ImmutableList.Builder<>();

            if (includeCounters) {
                mBases.add("Counter");
                mParameterTypes.add(ImmutableList.<Class<? extends MetricParameter>>of());
            }
        }

        /**
         * Utilized for names that have a constant format (e.g. "abc" or "abc:").
         * <p></p>
         * For counters with a suffix of ":" where a counter should be reported whether or not
         * there is a {@link MetricParameter} available for it.
         *
         * @param colonBase the base argument for these metric values (e.g. "abc:").
         * @return a builder with the provided colonBase as a valid metric value.
         */
        public Builder add(@Nonnull final String colonBase) {
            // No parameter types, so this slot's parameter list must be empty, and the base is
            // reported as-is.
            return add(colonBase, ImmutableList.<Class<? extends MetricParameter>>of());
        }

        /**
         * Utilized for values that are preceded by a single colon followed by at least one argument.
         *
         * @param base the base argument for these metric values (e.g. "abc" from abc:{x} or abc:{x}/{y}).
         * @param parameterType the parameter type which corresponds to this argument (e.g. {x}).
         * @return a builder with the provided baseArgument as a valid metric value prefix.
         */
        public Builder add(@Nonnull final String base,
                           @Nonnull final Class<? extends MetricParameter> parameterType) {
            Preconditions.checkNotNull(parameterType, "parameterType");
            return add(base, ImmutableList.<Class<? extends MetricParameter>>of(parameterType));
        }

        /**
         * Utilized for values that are preceded by a single colon followed by at least two arguments.
         *
         * @param base the base argument for these metric values (e.g. "abc" from abc:{x} or abc:{x}/{y}).
         * @param firstParameterType the first parameter type which corresponds to this argument (e.g. {x}).
         * @param secondParameterType the second parameter type which corresponds to this argument (e.g. {y}).
         * @return a builder with the provided baseArgument as a valid metric value prefix.
         */
        public Builder add(@Nonnull final String base,
                           @Nonnull final Class<? extends MetricParameter> firstParameterType,
                           @Nonnull final Class<? extends MetricParameter> secondParameterType) {
            Preconditions.checkNotNull(firstParameterType, "parameterType1");
            Preconditions.checkNotNull(secondParameterType, "parameterType2");
            return add(base, ImmutableList.<Class<? extends MetricParameter>>of(firstParameterType, secondParameterType));
        }

        /**
         * Utilized for values that are preceded by a single colon followed by N arguments that must be
         * in the order specified by {@code requiredParameterTypes}.
         *
         * @param base the base argument for these metric values (e.g. "abc" from abc:{x} or abc:{x}/{y}).
         * @param requiredParameterTypes the set of parameter types which correspond to this argument
         *                               and must be passed to {@link #format} in the order provided.
         * @return a builder with the provided baseArgument as a valid metric value prefix.
         */
        public Builder add(@Nonnull final String base,
                           @Nonnull final ImmutableList<Class<? extends MetricParameter>> requiredParameterTypes) {
            // Base and types are appended together. This keeps both lists the same length, which
            // the constructor requires.
            mBases.add(Preconditions.checkNotNull(base, "baseName"));
            mParameterTypes.add(Preconditions.checkNotNull(requiredParameterTypes, "parameterTypes"));
            return this;
        }

        /**
         * Builds a {@link MetricValueTemplates} object based on the parameters supplied by other builder methods.
         * Note that this method can be called as many times as necessary, and each {@code build()} will construct
         * a new template with the parameters supplied up to that point.
         *
         * @return a {@link MetricValueTemplates} object based on the parameters supplied by other builder methods.
         */
        public MetricValueTemplates build() {
            // Each call snapshots the builders into new immutable lists. Later add calls do not
            // change templates already built.
            return new MetricValueTemplates(mBases.build(), mParameterTypes.build());
        }
    }
}
