package com.amazon.avod.metrics.pmet;

import com.amazon.avod.perf.Profiler;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * An {@link EnumeratedCounterMetricBuilder} that reports the counter it builds: the add and set
 * methods chain to {@link #report()}, which hands the metric to the {@link Profiler}.
 */
public class ValidatedCounterMetricBuilder extends EnumeratedCounterMetricBuilder {

    public ValidatedCounterMetricBuilder(@Nonnull final EnumeratedCounterMetricTemplate template) {
        super(template);
    }

    @Override
    public ValidatedCounterMetricBuilder addNameParameter(@Nonnull final MetricParameter nameParameter) {
        super.addNameParameter(nameParameter);
        return this;
    }

    @Override
    public ValidatedCounterMetricBuilder addNameParameters(@Nonnull final Collection<MetricParameter> nameParameters) {
        super.addNameParameters(nameParameters);
        return this;
    }

    @Override
    public ValidatedCounterMetricBuilder addValueParameter(@Nonnull final MetricParameter singleValueParameter) {
        super.addValueParameter(singleValueParameter);
        return this;
    }

    @Override
    public ValidatedCounterMetricBuilder addValueParameters(@Nonnull final Collection<MetricParameter> valueParameters) {
        super.addValueParameters(valueParameters);
        return this;
    }

    @Override
    public ValidatedCounterMetricBuilder setIncrementValue(final long incrementValue) {
        super.setIncrementValue(incrementValue);
        return this;
    }

    /**
     * Builds the counter from everything added so far and reports it.
     */
    public void report() {
        Profiler.reportCounterMetric(toCounter());
    }
}
