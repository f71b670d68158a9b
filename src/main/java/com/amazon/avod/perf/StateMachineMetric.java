package com.amazon.avod.perf;

import android.os.SystemClock;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * A metric to be tracked by the Profiler. Metrics have a conditional which determines when to
 * start and finish the metric. This metric keeps track of the duration.
 */
public class StateMachineMetric implements MarkerMetric, TimerMetric
{
    /**
     * Default type for the metric.
     */
	private static final String METRIC_TYPE = "Metric";
	/**
	 * Default time for when an operation is not started.
	 */
	public static final long UNINITIALIZED_TIME = -1;
	/**
	 * The time that this metric started.
	 */
	private long mStartTimeMillis = UNINITIALIZED_TIME;
	/**
	 * The duration that this metric is tracking.
	 */
	private long mDurationMillis = UNINITIALIZED_TIME;

	/**
	 * The name of this metric.
	 */
	private final String mMetricName;

	/**
	 * The conditional that determines when we start, stop, or do nothing.
	 */
	private final Conditional mConditional;

	/**
	 * A basic constructor:
	 *      assigns fields locally. Throws a NullPointerException if either conditional or name
	 *      are null. Throws a IllegalStateException if the Name contains a , or a space  (reserved
	 *      characters for file logging.)
	 * @param name
	 *      The name of the metric
	 *
	 * @param conditional
	 *      The conditional that tells us when the metric should start or stop.
	 */
	public StateMachineMetric(@Nonnull final String name, @Nonnull final Conditional conditional)
	{
	    Preconditions.checkNotNull(name, "name");
	    // Commas and spaces are reserved by file logging. This check throws IllegalStateException,
	    // not IllegalArgumentException.
	    Preconditions.checkState(!(name.contains(",") || name.contains(" ")), "metric names can "
	            + "not contain commas or spaces");
	    mMetricName = name;
	    mConditional = Preconditions.checkNotNull(conditional, "conditional");
	}

	/**
	 * Tell the metric that there is a marker, so we may decide if the metric is finished or
	 * has started.
	 * @return true if the metric has just ended, false otherwise
	 */
	@Override
	public boolean onMarker()
	{
	    // The conditional is evaluated once for each marker, and its result decides the
	    // transition.
	    switch (mConditional.evaluate()) {
	    case START:
	        // A later START replaces the start time, so timing runs from the most recent START.
	        mStartTimeMillis = SystemClock.elapsedRealtime();
	        return false;
	    case FINISHED:
	        // The duration runs from the last START to now, using elapsed realtime. Both readings
	        // use the same clock.
	        mDurationMillis = SystemClock.elapsedRealtime() - mStartTimeMillis;
	        // Returning true makes Profiler report this metric and then reset it.
	        return true;
	    case FAILED:
	        // FAILED discards the start but leaves any earlier duration in place.
	        mStartTimeMillis = UNINITIALIZED_TIME;
            return false;
        // Any other result leaves the state unchanged.
        default:
            return false;
	    }
	}

	/**
	 * Resets this metric to its uninitialized state.
	 */
	@Override
	public void reset()
	{
	    mStartTimeMillis = UNINITIALIZED_TIME;
	    mDurationMillis = UNINITIALIZED_TIME;
	    // The conditional is reset as well, so its next evaluation starts over.
	    mConditional.reset();
	}

	@Override
	public final String getName()
	{
	    return mMetricName;
	}

	@Override
	public ImmutableList<String> getTypeList() {
		// A new single-element list is built on every call.
		return ImmutableList.of(METRIC_TYPE);
	}

	@Override
	public final long getStartTimeMillis()
	{
	    return mStartTimeMillis;
	}

	@Override
	public final long getDurationMillis()
	{
	    return mDurationMillis;
	}

	@Override
	public String toString()
	{
		return String.format("Metric[name=%s, type=%s, duration=%s]", mMetricName, METRIC_TYPE, mDurationMillis);
	}
}
