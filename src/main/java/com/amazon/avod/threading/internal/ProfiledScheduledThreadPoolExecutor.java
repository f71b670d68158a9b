package com.amazon.avod.threading.internal;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * A {@link ScheduledThreadPoolExecutor} that can be assigned a name and a {@link Profiler.TraceLevel}, and emits it
 * to the profiler on execution of each item in its queue individually.
 */
public class ProfiledScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {
    
    /**
     * Each worker runs one task at a time between the two hooks, so a per-thread slot pairs each
     * begin with its end.
     */
    private final ThreadLocal<TraceKey> mTraceKeys = new ThreadLocal<>();
    private final String mTraceName;
    private final Profiler.TraceLevel mTraceLevel;

    /**
     * Creates a new ProfiledScheduledThreadPoolExecutor instance.
     * 
     * @param maxThreads The number of threads to keep in the pool.
     * @param threadFactory The new thread's factory.
     * @param traceName The name to use in profiler traces for this thread pool.
     * @param traceLevel The profiler trace level to emit with traces for this thread pool
     */
    public ProfiledScheduledThreadPoolExecutor(@Nonnegative final int maxThreads,
                    @Nonnull final ThreadFactory threadFactory,
                    @Nonnull final String traceName,
                    @Nonnull final Profiler.TraceLevel traceLevel) {
        // maxThreads becomes the core pool size. A negative value makes the superclass throw
        // IllegalArgumentException.
        super(maxThreads, threadFactory);
        this.mTraceName = Preconditions.checkNotNull(traceName, "traceName");
        this.mTraceLevel = Preconditions.checkNotNull(traceLevel, "traceLevel");
    }
    
    @Override
    protected void beforeExecute(final Thread t, final Runnable r) {
        // Every task gets a trace under the pool's name, not the task's.
        mTraceKeys.set(Profiler.beginTrace(mTraceLevel, mTraceName));
        super.beforeExecute(t, r);
    }
    
    @Override
    protected void afterExecute(final Runnable r, final Throwable t) {
        super.afterExecute(r, t);
        // afterExecute also runs when the task threw, so the trace begun in beforeExecute is
        // always ended.
        Profiler.endTrace(mTraceKeys.get());
        BackgroundExceptionProcessor.handleBackgroundExceptionIfNecessary(r);
    }
}
