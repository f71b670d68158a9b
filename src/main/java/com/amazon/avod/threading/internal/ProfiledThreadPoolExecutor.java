/*
 * Extends the standard thread pool with per-task steps: execute optionally logs submissions and
 * rejections, beforeExecute opens traces on the worker thread and calls the hook, and afterExecute
 * undoes them in reverse order and then reports any failure of a finished Future task. Trace keys
 * live in thread-locals because beforeExecute and afterExecute for one task run on the same worker
 * with no other task in between.
 */
package com.amazon.avod.threading.internal;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.ExecutorHook;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link ThreadPoolExecutor} that emits a profiler trace under its name for each task it runs,
 * optionally logs every task submission, rejection and completion, optionally traces the class
 * name of named (non-anonymous) runnables, and runs an {@link ExecutorHook} around each task.
 */
public class ProfiledThreadPoolExecutor extends ThreadPoolExecutor {
    /**
     * Each worker runs one task at a time between the two hooks, so a per-thread slot pairs each
     * begin with its end.
     */
    private final ThreadLocal<TraceKey> mTraceKeys = new ThreadLocal<>();
    /**
     * Holds the optional second, per-class trace; it stays empty when name tracing is off or the
     * class has no simple name.
     */
    private final ThreadLocal<TraceKey> mRunnableTraceKeys = new ThreadLocal<>();
    private final String mTraceName;
    private final Profiler.TraceLevel mTraceLevel;
    private final boolean mIsVerboseTaskLoggingEnabled;
    private final boolean mShouldPerformTracing;
    private final boolean mTraceRunnableNames;
    private final ExecutorHook mExecutorHook;

    /**
     * The first seven arguments go straight to ThreadPoolExecutor; the rest configure tracing and
     * logging, and executorHook may be null to skip the hook.
     */
    public ProfiledThreadPoolExecutor(@Nonnegative final int corePoolSize,
            @Nonnegative final int maximumPoolSize,
            final long keepAliveTime,
            @Nonnull final TimeUnit unit,
            @Nonnull final BlockingQueue<Runnable> workQueue,
            @Nonnull final ThreadFactory threadFactory,
            @Nonnull final RejectedExecutionHandler rejectedExecutionHandler,
            @Nonnull final String traceName,
            @Nonnull final Profiler.TraceLevel traceLevel,
            final boolean isVerboseTaskLoggingEnabled,
            final boolean shouldPerformTracing,
            final boolean traceRunnableNames,
            @Nullable final ExecutorHook executorHook) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, rejectedExecutionHandler);
        mTraceName = Preconditions.checkNotNull(traceName, "traceName");
        mTraceLevel = Preconditions.checkNotNull(traceLevel, "traceLevel");
        mIsVerboseTaskLoggingEnabled = isVerboseTaskLoggingEnabled;
        mShouldPerformTracing = shouldPerformTracing;
        mTraceRunnableNames = traceRunnableNames;
        mExecutorHook = executorHook;
    }

    @Override
    public void execute(@Nonnull final Runnable command) {
        if (mIsVerboseTaskLoggingEnabled) {
            DLog.devf("%s: submitting %s (queued: %s)", mTraceName, command, getQueue().size());
        }
        try {
            super.execute(command);
        } catch (final RejectedExecutionException e) {
            if (mIsVerboseTaskLoggingEnabled) {
                DLog.warnf("%s: rejected %s", mTraceName, command);
            }
            // Rethrown so the caller still sees the rejection; only rejection handlers that throw
            // RejectedExecutionException land here.
            throw e;
        }
    }

    @Override
    protected void beforeExecute(final Thread t, final Runnable r) {
        if (mShouldPerformTracing) {
            mTraceKeys.set(Profiler.beginTrace(mTraceLevel, mTraceName));
            // Anonymous classes have an empty simple name, so they get only the pool trace; for
            // example, a pool named io running a FetchTask traces both io and io:FetchTask.
            final String runnableName = r.getClass().getSimpleName();
            if (mTraceRunnableNames && !Strings.isNullOrEmpty(runnableName)) {
                mRunnableTraceKeys.set(Profiler.beginTrace(mTraceLevel, mTraceName + ":" + runnableName));
            }
        }
        if (mExecutorHook != null) {
            mExecutorHook.onBeforeExecute(r);
        }
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(final Runnable r, final Throwable t) {
        // Teardown mirrors beforeExecute in reverse: the hook first, then the per-class trace
        // before the pool trace, so the traces nest.
        super.afterExecute(r, t);
        if (mExecutorHook != null) {
            mExecutorHook.onAfterExecute(r);
        }
        if (mShouldPerformTracing) {
            final TraceKey runnableTraceKey = mRunnableTraceKeys.get();
            if (runnableTraceKey != null) {
                Profiler.endTrace(runnableTraceKey);
                // Clearing each slot matters: a stale key left on a reused worker would be ended
                // again after a later task that had no name trace.
                mRunnableTraceKeys.remove();
            }
            Profiler.endTrace(mTraceKeys.get());
            mTraceKeys.remove();
        }
        if (mIsVerboseTaskLoggingEnabled) {
            DLog.devf("%s: completed %s", mTraceName, r);
        }
        // Called for every task, including ones that threw; tasks sent through submit arrive as
        // Futures, whose stored exception is reported here.
        BackgroundExceptionProcessor.handleBackgroundExceptionIfNecessary(r);
    }
}
