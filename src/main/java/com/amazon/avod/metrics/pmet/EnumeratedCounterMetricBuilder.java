package com.amazon.avod.metrics.pmet;

import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.perf.CounterMetric;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * A builder to fully-qualify a counter-type PMET metric by counting or incrementing either the base
 * "Counter" or values constructed from the provided {@link EnumeratedCounterMetricTemplate}.
 */
public class EnumeratedCounterMetricBuilder {

    /**
     * Always true, so the generic counter is controlled only by includeGenericCounter.
     */
    private static final boolean USES_GENERIC_COUNTER_VALUE = true;

    private final EnumeratedCounterMetricTemplate mTemplate;

    private final ImmutableList.Builder<MetricParameter> mNameParameters;
    private final ImmutableList.Builder<ImmutableList<MetricParameter>> mValueParameters;

    /**
     * Any long is accepted, including zero or negative values.
     */
    private long mIncrementValue = 1;

    /**
     * Creates a builder for counter metrics. Can either start with or without the top-level counter value.
     *
     * @param template a counter metric template.
     * @param includeGenericCounter whether to include the generic "Counter" metric which represents the overall counts for an event.
     */
    public EnumeratedCounterMetricBuilder(@Nonnull final EnumeratedCounterMetricTemplate template, final boolean includeGenericCounter) {
        mTemplate = Preconditions.checkNotNull(template, "template");
        mNameParameters = ImmutableList.builder();
        mValueParameters = ImmutableList.builder();

        // The generic counter is an empty value list. Adding it here makes it the first list
        // handed to the template, since lists keep insertion order.
        if (USES_GENERIC_COUNTER_VALUE && includeGenericCounter) {
            addListValueParameter(ImmutableList.<MetricParameter>of());
        }
    }

    /**
     * Defaults to also adding the generic counter.
     *
     * @param template a counter metric template.
     */
    public EnumeratedCounterMetricBuilder(@Nonnull final EnumeratedCounterMetricTemplate template) {
        this(template, true);
    }

    public EnumeratedCounterMetricBuilder addNameParameter(@Nonnull final MetricParameter nameParameter) {
        mNameParameters.add(Preconditions.checkNotNull(nameParameter, "nameParameter"));
        return this;
    }

    public EnumeratedCounterMetricBuilder addNameParameters(@Nonnull final Collection<MetricParameter> nameParameters) {
        mNameParameters.addAll(Preconditions.checkNotNull(nameParameters, "nameParameters"));
        return this;
    }

    /**
     * Each single parameter becomes its own one-element list, that is, its own value slot. A null
     * parameter fails inside ImmutableList.of.
     */
    public EnumeratedCounterMetricBuilder addValueParameter(@Nonnull final MetricParameter singleValueParameter) {
        return addListValueParameter(ImmutableList.of(singleValueParameter));
    }

    /**
     * Parameters [a, b] become two slots, [a] and [b], not one slot [a, b]. Use
     * addListValueParameter for a multi-parameter slot.
     */
    public EnumeratedCounterMetricBuilder addValueParameters(@Nonnull final Collection<MetricParameter> valueParameters) {
        for (final MetricParameter valueParameter : Preconditions.checkNotNull(valueParameters)) {
            addValueParameter(valueParameter);
        }
        return this;
    }

    public EnumeratedCounterMetricBuilder addListValueParameter(@Nonnull final ImmutableList<MetricParameter> listValueParameter) {
        mValueParameters.add(Preconditions.checkNotNull(listValueParameter));
        return this;
    }

    public EnumeratedCounterMetricBuilder addListValueParameters(@Nonnull final Collection<ImmutableList<MetricParameter>> listValueParameters) {
        for (final ImmutableList<MetricParameter> listValueParameter : Preconditions.checkNotNull(listValueParameters, "listValueParameters")) {
            addListValueParameter(listValueParameter);
        }
        return this;
    }

    public EnumeratedCounterMetricBuilder setIncrementValue(final long incrementValue) {
        mIncrementValue = incrementValue;
        return this;
    }

    /**
     * The builders are never reset, so repeated calls re-format everything added so far. The
     * template's result is then rewrapped so mIncrementValue replaces its increment.
     */
    public CounterMetric toCounter() {
        final ImmutableList<MetricParameter> nameParameters = mNameParameters.build();
        final ImmutableList<ImmutableList<MetricParameter>> valueParameters = mValueParameters.build();
        final ValidatedCounterMetric metric = mTemplate.format(nameParameters, valueParameters);
        return new ValidatedCounterMetric(metric, mIncrementValue);
    }
}
