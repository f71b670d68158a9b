package com.amazon.avod.playback.perf;

/**
 * A {@link Marker} represents a particular event, action, or state that an external entity would like to
 * consume.  Markers are triggered using {@link Profiler#trigger(Marker)} and allow monitoring
 * external behavior caused from various metrics.  Example:
 * 
 *      Marker a = new Marker("A");
 *      Marker b = new Marker("B");
 *      ActiveMetrics metrics = new ActiveMetrics(...);
 * 
 *      metrics.when(Conditional.sequence(Conditional.is(a), Conditional.is(b)), new MetricBuilder() ...
 * 
 *      Profiler.trigger(a);
 *      Profiler.trigger(b);
 * 
 *      Profiler.start();
 *      
 * The {@link Marker} builder allows a calling system to "notice" changes in behavior
 * of some other entity.  The other entity may then trigger off of the {@link Marker}
 * state to take some other action.
 * 
 * A {@link Metric} stream also contains the ranges of time where a particular marker
 * had been triggered.
 * 
 *
 */
public class Marker {
    
    /** This marker's name. */
    private final String mName;
    
    /**
     * Creates a new {@link Marker} with the provided name.
     * 
     * @param   name    the {@link Marker} name.
     */
    public Marker(final String name) {
        // Used only by toString. Conditional compares markers by reference, not by name, so the
        // instance passed to trigger must be the one given to Conditional.is; a second Marker with
        // the same name never matches.
        mName = name;
    }
    
    @Override
    public String toString() {
        return String.format("Marker[%s]", mName);
    }
}
