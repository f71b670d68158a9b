package com.amazon.avod.threading;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * This is a wrapper around {@link Runnable}s that we wish to profile.
 */
public class ProfiledThread extends Thread {

    /**
     * The trace level at which the object will be traced.
     */
    private final Profiler.TraceLevel mTraceLevel;

    /**
     * Traces at the INFO level.
     * 
     * @see Profiler.TraceLevel
     */
    public ProfiledThread(@Nonnull final Runnable runnable,
                          @Nonnull final String name) {
        this(runnable, name, Profiler.TraceLevel.INFO);
    }

    /**
     * Allows you to set the trace level.
     * 
     * @see Profiler.TraceLevel
     */
    public ProfiledThread(@Nonnull final Runnable runnable,
                          @Nonnull final String name,
                          @Nonnull final Profiler.TraceLevel traceLevel) {
        // The runnable and name go straight to Thread; mTraceLevel is checked for null here.
        super(runnable, name);
        mTraceLevel = Preconditions.checkNotNull(traceLevel);
    }

    /**
     * Creates a {@link ProfiledThread} for the given {@link Runnable}
     * and immediately starts it.
     * 
     * @param runnable Runnable to trace. @Nonnull
     * @param name Name of the thread to be traced. @Nonnull
     */
    public static void startFor(@Nonnull final Runnable runnable, @Nonnull final String name) {
        Preconditions.checkNotNull(runnable, "runnable");
        Preconditions.checkNotNull(name, "label");
        // Starts at once and returns no handle, so the caller cannot join or interrupt this
        // thread.
        new ProfiledThread(runnable, name).start();
    }

    /**
     * final so a subclass cannot bypass the trace; the trace is keyed by the thread name when run
     * starts.
     */
    @Override
    public final void run() {
        final TraceKey traceKey = Profiler.beginTrace(mTraceLevel, this.getName());
        try {
            super.run();
        } finally {
            // In finally so the trace is closed even if the runnable throws.
            Profiler.endTrace(traceKey);
        }
    }

}
