package com.amazon.avod.perf;

import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * An activity with an associated duration.
 */
public class SimpleTimerMetric implements TimerMetric
{
	public static final ImmutableList<String> DEFAULT_TYPE_LIST = ImmutableList.of("Metric");

    /**
     * The name of the activity.
     */
    private final String mMetricName;
    /**
     * The type of the metric.
     */
    private final ImmutableList<String> mTypeList;
    /**
     * The time in millis when this metric started.
     */
    private final long mStartTimeMillis;
    /**
     * The number of millis that the activity occurred.
     */
    private final long mDurationMillis;

    /**
     * @param metricName
     *            The name of the activity.
     * @param startTime
     *            The time in millis this metric started.
     * @param duration
     *            The length of the metric in millis.
     */
    public SimpleTimerMetric(@Nonnull final String metricName, final long startTime, @Nonnegative final long duration)
    {
    	// Uses the default "Metric" type.
    	this(metricName, DEFAULT_TYPE_LIST, startTime, duration);
    }
    
    /**
     * @param metricName
     *            The name of the activity.
     * @param typeList
     *            The type of the metric.
     * @param startTime
     *            The time in millis this metric started.
     * @param duration
     *            The length of the metric in millis.
     */
    public SimpleTimerMetric(@Nonnull final String metricName, @Nonnull final ImmutableList<String> typeList, final long startTime, @Nonnegative final long duration)
    {
        // All four values are stored as given. The start time is in whatever clock the caller
        // used.
        mMetricName = metricName;
        mTypeList = typeList;
        mStartTimeMillis = startTime;
        mDurationMillis = duration;
    }

    @Override
    public final long getStartTimeMillis()
    {
        // The value is returned unchanged, in the caller's clock.
        return mStartTimeMillis;
    }

    @Override
    @Nonnegative
    public final long getDurationMillis()
    {
        return mDurationMillis;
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
    	// Shows only the duration. The start time is left out.
    	return String.format("Metric[name=%s, type=%s, duration=%s]", mMetricName, mTypeList, mDurationMillis);
    }
}
