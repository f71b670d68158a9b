package com.amazon.avod.perf;

import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * A class to represent metrics that are quantization biased.
 */
public class QuantizedMetric implements TimerMetric
{
	public static final ImmutableList<String> DEFAULT_TYPE_LIST = ImmutableList.of("Metric");
    /**
     * The start time reported, as quantized metrics have none.
     */
    private static final long NO_START_TIME = -1;
    /**
     * The name of the metric.
     */
    private final String mMetricName;
    /**
     * The type of the metric.
     */
    private final ImmutableList<String> mTypeList;
    /**
     * The value that was stored.
     */
    private final double mRawValue;
    /**
     * The factor by which the raw value is multiplied.
     */
    private final long mBiasFactor;

    /**
     * @param metricName
     *            The name of the metric.
     * @param rawValue
     *            Supposed to be the quantized value.
     * @param biasFactor The factor by which rawValue is scaled.
     */
    public QuantizedMetric(@Nonnull final String metricName, @Nonnegative final double rawValue
    		, final long biasFactor)
    {
    	this(metricName, DEFAULT_TYPE_LIST, rawValue, biasFactor);
    }

    /**
     * @param name
     *            The name of the metric.
     * @param typeList
     *            The type of the metric.
     * @param rawValue
     *            Supposed to be the quantized value.
     * @param biasFactor The factor by which rawValue is scaled.
     */
    public QuantizedMetric(@Nonnull final String name, @Nonnull final ImmutableList<String> typeList
    		, @Nonnegative final double rawValue, final long biasFactor)
    {
        // The bias factor is part of the name. For example, "Load" with a factor of 10 becomes
        // "Load:x10".
        mMetricName = String.format("%s:x%s", Preconditions.checkNotNull(name, "name"), biasFactor);
        mTypeList = Preconditions.checkNotNull(typeList, "typeList");
        mRawValue = Preconditions2.checkNonNegative(rawValue, "rawValue");
        // rawValue must be non-negative and biasFactor positive. Otherwise construction fails.
        mBiasFactor = Preconditions2.checkPositive(biasFactor, "biasFactor");
    }

    @Override
    @Nonnegative
    public final long getDurationMillis()
    {
        // The scaled value is cut toward zero. For example, 2.75 with a factor of 10 gives 27.5,
        // reported as 27.
        return (long)(mRawValue * mBiasFactor);
    }

    @Override
    public final long getStartTimeMillis()
    {
        // Always -1, because a quantized value has no start time.
        return NO_START_TIME;
    }

    @Override
    public final String getName()
    {
        return mMetricName;
    }
    
    @Override
	public ImmutableList<String> getTypeList() {
		return mTypeList;
	}
    
    @Override
    public String toString()
    {
    	// Shows the scaled duration, not the raw value.
    	return String.format("Metric[name=%s, type=%s, value=%s]", mMetricName, mTypeList, getDurationMillis());
    }
}
