package com.amazon.avod.playback.session.workflow.scheduler;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.session.workflow.events.TaskCompletedEvent;
import com.amazon.avod.playback.session.workflow.events.TaskFailedEvent;
import com.amazon.avod.playback.session.workflow.events.TaskStartedEvent;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Posts notifications when DAG tasks start, succeed or fail,
 * records their duration with the StopWatch for profiling
 */
public abstract class BaseTask implements Task {
    
    private final String mClassName;
    /**
     * One stopwatch per task instance, reused on every run, so startProfiler and stopProfiler must
     * tolerate whatever state the previous run left it in.
     */
    private final Stopwatch mStopwatch = Stopwatch.createUnstarted(Tickers.systemTicker());
    /**
     * Replaced on every start, so only the trace opened by the most recent start is ended.
     */
    private TraceKey mTraceKey;
    private final EventBus mEventBus;
    
    protected BaseTask(@Nonnull final EventBus eventBus) {
        mEventBus = Preconditions.checkNotNull(eventBus, "eventBus");
        mClassName = this.getClass().getSimpleName();
    }

    /**
     * Wrap the task execution in a stopwatch, report onto an {@link EventBus} that the task
     * has started.
     * This is final and not meant for overriding.
     */
    protected final void notifyTaskStarted() {
        startProfiler();
        mEventBus.post(new TaskStartedEvent(this));
    }

    /**
     * Wrap the task execution in a stopwatch, report onto an {@link EventBus} 
     * the tasks' duration and that the task has succeeded.
     * This is final and not meant for overriding.
     */
    protected final void notifyTaskSuccess() {
        stopProfiler("Success");
        mEventBus.post(new TaskCompletedEvent(this));
    }

    /**
     * Wrap the task execution in a stopwatch, report onto an {@link EventBus} 
     * the tasks' duration and that the task has failed.
     * This is final and not meant for overriding.
     */
    protected final void notifyTaskFailure() {
        stopProfiler("DAG task Failure");
        mEventBus.post(new TaskFailedEvent(this));
    }

    private void startProfiler() {
        // Guava's Stopwatch.start throws IllegalStateException on a running stopwatch, so a second
        // start without a stop resets it first. A stopped stopwatch is not reset here.
        if (mStopwatch.isRunning()) {
            mStopwatch.reset();
        }
        mStopwatch.start();
        DLog.logf("DAG notifyTaskStarted: %s", mClassName);
        mTraceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "Task-%s", mClassName);
    }

    private void stopProfiler(final String message) {
        // Guava's Stopwatch.stop throws on a stopped stopwatch. With this guard, reporting success
        // or failure twice, or without a start, still logs a duration instead of throwing.
        if(mStopwatch.isRunning()) {
            mStopwatch.stop();
        }
       DLog.logf("DAG notifyTask%s: %s duration: %s",
                message, mClassName, mStopwatch.elapsed(TimeUnit.MILLISECONDS));
        // Ends the trace opened by the most recent startProfiler.
        Profiler.endTrace(mTraceKey);
    }

    protected abstract void execute() throws MediaException;
}
