package com.amazon.avod.media.profiling;

import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * An implementation of {@link MediaProfiler} which builds on top of the {@link Profiler} class.
 */
public class PerfTracerMediaProfiler implements MediaProfiler {

    /**
     * Each thread keeps its own name-to-key map, so start and stop for a name must run on the same
     * thread, and no locking is needed.
     */
    private final ThreadLocal<Map<String, TraceKey>> mTraceKeys = new ThreadLocal<Map<String, TraceKey>>();

    @Override
    public void start(final String traceName) {
        // Starting a name already open on this thread replaces its key, which can then no longer
        // be ended through this class.
        getTraceKeyMap().put(traceName, Profiler.beginTrace(Profiler.TraceLevel.INFO, traceName));
    }

    @Override
    public void stop(final String traceName) {
        // Removing the key lets the same name be started again later on this thread.
        Profiler.endTrace(getTraceKeyMap().remove(traceName));
    }

    /**
     * Retrieves the trace key map for the current thread. If none exists, then an empty map is created.
     * @return the trace key map.
     */
    @Nonnull
    private Map<String, TraceKey> getTraceKeyMap() {
        if (mTraceKeys.get() == null) {
            mTraceKeys.set(Maps.<String, TraceKey>newHashMap());
        }
        return mTraceKeys.get();
    }
}
