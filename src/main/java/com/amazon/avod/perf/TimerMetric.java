package com.amazon.avod.perf;

import javax.annotation.Nonnegative;

/**
 * Interface for timer metrics.
 */
public interface TimerMetric extends Metric {
    
    /**
     * StateMachineMetric reports this as its type. FileReporter writes it after the ':' in the
     * name column.
     */
    public static final String DEFAULT_TYPE = "Metric";
    
    /**
     * Gets the start time of the metric (relative to SystemClock.elapsedRealtime()).
     * 
     * @return the start time in milliseconds.
     * 
     * @see android.os.SystemClock#elapsedRealtime()
     */
    public long getStartTimeMillis();
    
    /**
     * Gets the metric elapsed time in milliseconds.
     * 
     * @return the duration of the metric.
     */
    @Nonnegative
    public long getDurationMillis();
    
}
