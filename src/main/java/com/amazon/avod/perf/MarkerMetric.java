package com.amazon.avod.perf;

/**
 * Represents a metic aware of checkpoints.  These metrics represent
 * specific behavior inside a system surrounding when and how much of
 * that behavior occurs.
 *
 */
public interface MarkerMetric extends Metric {
    
    /**
     * Called when the {@link Marker} is triggered.
     * 
     * @return  true if the {@link MarkerMetric} has met its criteria for triggering
     *          at which point {@link Metric} data will be collected.  False in all
     *          other situations. 
     */
    public boolean onMarker();
    
    /**
     * Called after the {@link MarkerMetric} has been observed and reset.  Any other
     * {@link MarkerMetric} will not see events that occurred before the reset.
     */
    public void reset();
}
