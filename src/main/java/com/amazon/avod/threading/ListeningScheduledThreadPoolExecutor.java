package com.amazon.avod.threading;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Wraps a listening scheduled executor and remembers each returned future, so callers can wait for
 * the work they scheduled.
 */
public class ListeningScheduledThreadPoolExecutor {
    /**
     * A set of ListeningScheduledFutures that are holding on to Runnables that have been
     * scheduled all we want to track is whether they've been completed
     */
    final Set<ListenableFuture<?>> mScheduledTasksInFlight = WeakReferenceSet.build();

    /**
     * The decorated thread pool the scheduling is delegated to.
     * @see com.google.common.util.concurrent.ListeningScheduledExecutorService
     */
    private final ListeningScheduledExecutorService mThreadPool;

    /**
     * The pool is not null-checked; instances come from
     * ScheduledExecutorBuilder.buildListeningExecutor.
     */
    ListeningScheduledThreadPoolExecutor(ListeningScheduledExecutorService pool) {
        mThreadPool = pool;
    }

    /**
     * Delegates the scheduling to the internal ListeningScheduledExecutorService.
     * Stores a reference to the ListenableScheduledFuture return from that call which can be
     * used to wait for the task to finish if necessary.
     *
     * @see java.util.concurrent.ScheduledThreadPoolExecutor#schedule(Runnable, long, java.util.concurrent.TimeUnit)
     * @see com.google.common.util.concurrent.ListeningScheduledExecutorService#schedule(Runnable, long, java.util.concurrent.TimeUnit)
     */
    public ListenableScheduledFuture<?> schedule(Runnable command, long initialDelay, TimeUnit timeUnit) {
        final ListenableScheduledFuture<?> listenableScheduledFuture = mThreadPool.schedule(command, initialDelay, timeUnit);
        // Recorded only after schedule returns, so a task that the pool rejects is never tracked.
        mScheduledTasksInFlight.add(listenableScheduledFuture);
        return listenableScheduledFuture;
    }

    /**
     * Uses the collected ListenableScheduledFutures to wait until all currently scheduled work
     * has been completed. Work scheduled while this is being waited on is not guaranteed to
     * have completed.
     */
    public void awaitAllTasks() throws ExecutionException, InterruptedException {
        // Blocks without a timeout. allAsList fails as soon as any tracked task fails or is
        // cancelled, even if other tasks are still pending.
        Futures.allAsList(mScheduledTasksInFlight).get();
    }
}
