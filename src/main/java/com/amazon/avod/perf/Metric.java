package com.amazon.avod.perf;

import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * A {@link Metric} represents a single value a specific interval of time. These
 * values can represent timings, counts, etc. and are represented as numerics.  The
 * name of this {@link Metric} identifies what event the metric represents.  The
 * type of a {@link Metric} tells an aggregation tool how to represent the data.
 *
 */
public interface Metric {
    
    /**
     * Returns the name of this {@link Metric} is nonnull, cannot be an empty string, and
     * should be unique so as to provide proper aggregation.
     * 
     * @return  the name of this {@link Metric}.
     */
    @Nonnull
    public String getName();
    
    /**
     * Returns the type of this {@link Metric}.
     * 
     * The {@link Profiler} will determine how the metric is
     * recorded depending on the type of this {@link Metric}.
     * 
     * @return  the type(s) of this {@link Metric}.
     */
    @Nonnull
    public ImmutableList<String> getTypeList();
}
