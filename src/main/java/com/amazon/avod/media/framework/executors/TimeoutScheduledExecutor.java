/*
 * Runs timeout callables on a daemon scheduled thread pool and watches their run time from a
 * separate daemon Timer. schedule() wraps each callable in a Running, and the pool's decorateTask
 * hook records the future and its Running in a shared concurrent map. Each Timer sweep walks that
 * map and calls onCancel on any started task past its timeout, and afterExecute removes the entry
 * and calls postRun. A sweep only calls onCancel: it neither interrupts the thread nor cancels the
 * future.
 */
package com.amazon.avod.media.framework.executors;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * A scheduled executor for {@link TimeoutTask.TimeoutCallable}s: a sweep every few moments asks callables that
 * have run longer than their timeout to give up, and each callable's {@code postRun} is called once its future
 * is done.
 */
public class TimeoutScheduledExecutor {
    private final Executor mExecutor;
    private final Timer mSweepTimer;
    /**
     * Written by pool threads in decorateTask and afterExecute and read by the Timer thread, hence
     * a ConcurrentHashMap; its keys are the decorated futures that the pool later passes to
     * afterExecute as the Runnable.
     */
    private final Map<RunnableScheduledFuture<?>, Running<?>> mTasks = new ConcurrentHashMap<>();

    public TimeoutScheduledExecutor(@Nonnull final String name, final int poolSize, final long keepAliveMillis,
                                    final long sweepCadenceMillis) {
        Preconditions.checkNotNull(name, "name");
        mExecutor = new Executor(poolSize, name);
        mExecutor.setKeepAliveTime(keepAliveMillis, TimeUnit.MILLISECONDS);
        // Daemon, so it does not keep the JVM alive; the first sweep comes one cadence after
        // construction and then about one cadence after each run (1000 ms gives roughly 1 s, 2 s,
        // 3 s), and a cadence of zero or less makes schedule throw IllegalArgumentException.
        mSweepTimer = new Timer(name + "-sweep", true);
        mSweepTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sweep();
            }
        }, sweepCadenceMillis, sweepCadenceMillis);
    }

    @Nonnull
    public <V> ScheduledFuture<V> schedule(@Nonnull final TimeoutTask.TimeoutCallable<V> callable, final long delay,
                                           @Nonnull final TimeUnit unit) {
        // The pool sees the Running wrapper rather than the caller's callable, and decorateTask
        // registers it before the task is queued.
        return mExecutor.schedule(new Running<>(Preconditions.checkNotNull(callable, "callable")), delay, unit);
    }

    public void shutdown() {
        // Sweeps stop first; shutdownNow then interrupts running tasks and returns queued ones
        // unrun, so those get no postRun.
        mSweepTimer.cancel();
        mExecutor.shutdownNow();
    }

    private void sweep() {
        // One clock reading per pass judges every task against the same instant; iteration over
        // ConcurrentHashMap values does not throw while other threads add or remove tasks.
        final long now = System.nanoTime();
        for (final Running<?> running : mTasks.values()) {
            running.cancelIfExpired(now);
        }
    }

    private static final class Running<V> implements Callable<V> {
        private final TimeoutTask.TimeoutCallable<V> mCallable;
        /**
         * Written on a pool thread and read on the sweep thread, hence volatile; 0 means the task
         * has not started.
         */
        private volatile long mStartNanos;
        private volatile boolean mTimedOut;

        Running(final TimeoutTask.TimeoutCallable<V> callable) {
            mCallable = callable;
        }

        @Override
        public V call() throws Exception {
            // Timing starts when a pool thread actually runs the task, so the delay passed to
            // schedule() does not count toward the timeout.
            mStartNanos = System.nanoTime();
            return mCallable.call();
        }

        void cancelIfExpired(final long now) {
            final long timeout = mCallable.getTimeoutInNanos();
            // Example: a 2 s timeout, a start at t=10 s and a sweep at t=12.5 s give 2.5 s > 2 s,
            // so onCancel fires; mTimedOut keeps later sweeps from firing it again while the task
            // stays in the map. A timeout of zero or less switches the check off.
            if (mStartNanos != 0 && timeout > 0 && !mTimedOut && now - mStartNanos > timeout) {
                mTimedOut = true;
                DLog.warnf("Task %s ran longer than %d ms, cancelling it", mCallable, TimeUnit.NANOSECONDS.toMillis(timeout));
                mCallable.onCancel();
            }
        }
    }

    private final class Executor extends ScheduledThreadPoolExecutor {
        Executor(final int poolSize, final String name) {
            super(poolSize, new ThreadFactory() {
                private final AtomicInteger mCount = new AtomicInteger();

                @Override
                public Thread newThread(@Nonnull final Runnable runnable) {
                    // Threads are named name-1, name-2 and so on, and are daemons, so the pool
                    // does not block JVM exit.
                    final Thread thread = new Thread(runnable, name + "-" + mCount.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }

        @Override
        protected <V> RunnableScheduledFuture<V> decorateTask(final Callable<V> callable,
                                                              final RunnableScheduledFuture<V> task) {
            // Only Running callables are tracked; this hook runs inside schedule() before the task
            // is queued, so a sweep can see a task that has not started, and mStartNanos of 0
            // keeps it from timing out.
            if (callable instanceof Running) {
                mTasks.put(task, (Running<?>) callable);
            }
            return task;
        }

        @Override
        protected void afterExecute(final Runnable runnable, final Throwable throwable) {
            super.afterExecute(runnable, throwable);
            // The runnable is the same decorated future used as the key in decorateTask, so remove
            // finds the entry; a task that threw also reaches here, because the future keeps the
            // exception, so postRun runs on the pool thread either way.
            final Running<?> running = mTasks.remove(runnable);
            if (running != null) {
                running.mCallable.postRun();
            }
        }
    }
}
