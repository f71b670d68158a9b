/*
 * Adds to the superclass's counter metric (name, value list, increment) the component it was
 * validated against and a reporting priority. The public constructors fix the increment at 1, and
 * the copying constructor keeps the name, values, source and priority while swapping in another
 * increment. Every constructor path ends in the private constructor.
 */
package com.amazon.avod.metrics.pmet.internal;

import com.amazon.avod.metrics.pmet.MetricComponent;
import com.amazon.avod.perf.MetricPriority;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Represents a counter metric that was validated against the PMET requirements of
 * a specific {@link MetricComponent}.
 */
public class ValidatedCounterMetric extends SimpleCounterMetric {
    private final MetricComponent mSource;
    private final MetricPriority mPriority;

    public ValidatedCounterMetric(@Nonnull final String name,
                                  @Nonnull final ImmutableList<String> typeList,
                                  @Nonnull final MetricComponent source) {
        // With no priority given, the metric uses an increment of 1 and NORMAL priority.
        this(name, typeList, 1, source, MetricPriority.NORMAL);
    }

    /**
     * A metric reported with the given priority.
     */
    public ValidatedCounterMetric(@Nonnull final String name,
                                  @Nonnull final ImmutableList<String> typeList,
                                  @Nonnull final MetricComponent source,
                                  @Nonnull final MetricPriority priority) {
        this(name, typeList, 1, source, priority);
    }

    /**
     * EnumeratedCounterMetricBuilder.toCounter uses this constructor to apply its increment, e.g.
     * 5, to a metric formatted by its template.
     */
    public ValidatedCounterMetric(@Nonnull final ValidatedCounterMetric base,
                                  final long incrementValue) {
        this(base.getName(), base.getTypeList(), incrementValue, base.getSource(), base.getPriority());
    }

    private ValidatedCounterMetric(@Nonnull final String name,
                                   @Nonnull final ImmutableList<String> typeList,
                                   final long incrementValue,
                                   @Nonnull final MetricComponent source,
                                   @Nonnull final MetricPriority priority) {
        // The private constructor null-checks the name, type list, source and priority, so a null
        // in any of them throws NullPointerException.
        super(Preconditions.checkNotNull(name, "name"),
                Preconditions.checkNotNull(typeList, "values"),
                incrementValue);

        mSource = Preconditions.checkNotNull(source, "source");
        mPriority = Preconditions.checkNotNull(priority, "priority");
    }

    @Nonnull
    public MetricComponent getSource() {
        return mSource;
    }

    @Nonnull
    @Override
    public MetricPriority getPriority() {
        return mPriority;
    }
}
