package com.amazon.avod.playback.perf;

import android.os.SystemClock;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Implements the {@link MarkerMetric} and {@link TimerMetric} interfaces. Each private variable
 * in this metric can be in one of two possible states, uninitialized and initialized. All of the
 * variables begin in the uninitialized state. At which point, once a metric is initialized through
 * call the the {@link #onMarker} method, one or more of the variables may become initialized
 * until the next {@link #reset}.
 * 
 * The variables which become initialized correspond to the timing variable that are defined. Before
 * and after these variables conditionals are defined, which dictate when this metric becomes
 * initialized and finished respectively.
 */
public class StateMachineMetric implements MarkerMetric, TimerMetric {
    
    /** The value used by this class to indicate uninitialized times. */
    public static final long UNINITIALIZED_TIME = -1;
    private static final String METRIC_TYPE = DEFAULT_TYPE;
    
    /** The user defined name of this metric. */
    private final String mMetricName;
    
    /** The internal conditional which dictates when this metric begins and stops. */
    private final Conditional mConditional;
    
    /** The timestamp of when this metric was initialized. */
    private long mStartTimeMillis = UNINITIALIZED_TIME;
    
    /** The duration of this metric. */
    private long mDurationMillis = UNINITIALIZED_TIME;
    
    /**
     * Construct a metric with the given name.
     * 
     * @param name Name of the metrics. Metric names cannot contain commas or spaces.
     * @param conditional The conditional that drives this metric.
     * @throws NullPointerException if the given name is null.
     * @throws IllegalStateException if the given name contains commas and spaces.
     */
    public StateMachineMetric(@Nonnull final String name, 
                              @Nonnull final Conditional conditional) {
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkState(!name.contains(",") || !name.contains(" "),
                                "metric names can not contain commas or spaces");
        mMetricName = name;
        mConditional = Preconditions.checkNotNull(conditional, "conditional");
    }
    
    @Override
    public boolean onMarker() {
        // Only FINISHED makes this return true. START and FAILED update the start time and return
        // false, and any other result leaves the state untouched.
        switch (mConditional.evaluate()) {
            case START:
                final long currentTime = SystemClock.elapsedRealtime();
                mStartTimeMillis = currentTime;
                
                break;
            case FINISHED:
                // The duration is measured from the most recent START. For example, a start at
                // 1000 ms and a finish at 1450 ms give 450.
                mDurationMillis = SystemClock.elapsedRealtime() - mStartTimeMillis;
                
                return true;
            // FAILED clears only the start time. A duration recorded by an earlier FINISHED stays
            // readable until reset().
            case FAILED:
                // We'll consider this a cancellation situation and stop any currently active
                // recording.
                mStartTimeMillis = UNINITIALIZED_TIME;
                
                break;
            default:
                break;
        }
        
        return false;
    }
    
    @Override
    public void reset() {
        // The conditional is reset along with the times, so the next START begins a fresh
        // measurement.
        mStartTimeMillis = UNINITIALIZED_TIME;
        mDurationMillis = UNINITIALIZED_TIME;
        mConditional.reset();
    }
    
    @Override
    @Nonnull
    public final String getName() {
        return mMetricName;
    }
    
    @Override
    @Nonnull
    public ImmutableList<String> getTypeList() {
        // This is a single-element list, so FileReporter exports METRIC_TYPE as the type. An empty
        // list would make FileReporter skip the metric.
        return ImmutableList.of(METRIC_TYPE);
    }
    
    @Override
    public final long getStartTimeMillis() {
        return mStartTimeMillis;
    }

    @Override
    public final long getDurationMillis() {
        return mDurationMillis;
    }
    
    @Override
    @Nonnull
    public String toString() {
        // The duration shows as -1 (UNINITIALIZED_TIME) until a FINISHED result has been seen.
        return String.format("Metric[name=%s, type=%s, duration=%s]",
                             mMetricName, METRIC_TYPE, mDurationMillis);
    }

}
