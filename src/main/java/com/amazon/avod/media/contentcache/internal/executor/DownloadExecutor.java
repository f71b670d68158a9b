/*
 * Runs downloadable items one at a time on an executor; the public constructor builds a one-thread
 * executor for this. start stores the queue and schedules a runner that takes the queue's next
 * item, gets a task for it from the factory, runs it, and writes the result back to the queue. The
 * runner loops until the queue is empty, downloads are disabled, the data connection is lost or
 * the executor is shut down. Pausing, resuming and refreshing cancel the running task and request
 * another pass. The mIsRunning and mRunRequested flags together keep at most one runner scheduled,
 * and a request made while a runner is active still leads to another pass.
 */
package com.amazon.avod.media.contentcache.internal.executor;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.internal.LiveCache;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Manages concurrency and serialization of {@link Downloadable}s to the network. Responsive to
 * network connectivity and user changes in downloading preferences.
 */
public class DownloadExecutor {
    private final ExecutorService mExecutor;
    /**
     * True from the moment a runner is scheduled until that runner leaves its loop. The
     * compare-and-set in startIfNotRunning uses it so that only one runner is queued or running.
     */
    private final AtomicBoolean mIsRunning = new AtomicBoolean();
    /**
     * Set by every start request and cleared when a runner begins. If it is set again while the
     * runner loops, the runner reschedules itself on exit so the request is served.
     */
    private final AtomicBoolean mRunRequested = new AtomicBoolean();
    /**
     * Starts true. setDownloadIsEnabled flips it, and the runner checks it before taking each
     * item.
     */
    private final AtomicBoolean mDownloadIsEnabled = new AtomicBoolean(true);
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final DownloadExecutorTaskFactory mTaskFactory;
    /**
     * Not final and assigned only in start; the runner reads it, so start has to come before any
     * pass.
     */
    private DownloadQueue mDownloadQueue;
    /**
     * Volatile so that cancel calls from other threads see the task the runner thread is
     * executing. It is null between passes.
     */
    private volatile DownloadExecutorTask mExecutingTask;
    private final Runnable mTaskRunner = new Runnable() {
        @Override
        public void run() {
            // Cleared before the loop, so only requests that arrive during this pass cause a
            // rerun.
            mRunRequested.set(false);
            while (!mExecutor.isShutdown() && mDownloadIsEnabled.get() && mNetworkConnectionManager.hasDataConnection()) {
                final Downloadable item = mDownloadQueue.getNextItem();
                if (item == null) {
                    break;
                }
                mExecutingTask = mTaskFactory.newTaskForItem(item);
                final DownloadExecutorTask.Result result = mExecutingTask.execute();
                // Each result goes back to the queue before the next item is fetched, whatever
                // state the task reported.
                mDownloadQueue.updateItem(item, result.getNewState(), result.getSessionData(), result.getOfflineKeyId());

            }

            mExecutingTask = null;
            mIsRunning.set(false);
            // A request made during the pass found mIsRunning still true and returned early. This
            // check schedules a new runner for it, unless shutdown has begun.
            if (mRunRequested.get() && !mExecutor.isShutdown()) {
                startIfNotRunning();
            }
        }
    };

    DownloadExecutor(@Nonnull final NetworkConnectionManager networkConnectionManager,
                     @Nonnull final DownloadExecutorTaskFactory taskFactory,
                     @Nonnull final ExecutorService executor) {
        this.mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        this.mTaskFactory = Preconditions.checkNotNull(taskFactory, "taskFactory");
        this.mExecutor = Preconditions.checkNotNull(executor, "executor");
    }

    public DownloadExecutor(
            @Nonnull final BaseDrmSystem drmSystem,
            @Nonnull final ContentStore contentStore,
            @Nonnull final ContentSessionFactory contentSessionFactory,
            @Nonnull final String serviceId,
            @Nonnull final QoSEventManagerFactory qosEventManagerFactory,
            @Nonnull final ContentUrlFetcher contentUrlFetcher,
            @Nonnull final RendererSchemeController rendererSchemeController,
            @Nonnull final LiveCache liveCache) {
        this(
                NetworkConnectionManager.getInstance(),
                new DownloadExecutorTaskFactory(
                        drmSystem,
                        contentSessionFactory,
                        contentStore,
                        qosEventManagerFactory,
                        contentUrlFetcher,
                        rendererSchemeController,
                        liveCache),
                ExecutorBuilder.newBuilder(serviceId).withFixedThreadPoolSize(1).withProfilerTraceLevel(Profiler.TraceLevel.DEBUG).build());
    }

    public void start(final DownloadQueue downloadQueue) {
        this.mDownloadQueue = downloadQueue;
        startIfNotRunning();
    }

    public void setDownloadIsEnabled(final boolean isEnabled) {
        // Flipping from the opposite value turns a repeated call with the same value into a no-op;
        // only a real change logs and refreshes. Disabling cancels the current task so the loop
        // exits, and enabling schedules a runner.
        if (mDownloadIsEnabled.compareAndSet(!isEnabled, isEnabled)) {
            DLog.logf("%s %s", isEnabled ? "Resuming" : "Pausing", getClass().getSimpleName());
            refreshCurrentTask();
        }
    }

    public void shutdown(final TimeSpan awaitTimeout) throws InterruptedException {
        // Shutting down before cancelling makes the runner leave its loop once the cancelled task
        // returns, and it also stops the runner from rescheduling itself.
        mExecutor.shutdown();
        cancelCurrentTask();
        // A zero or negative timeout returns without waiting for the runner.
        if (awaitTimeout.greaterThan(TimeSpan.ZERO)) {
            mExecutor.awaitTermination(awaitTimeout.getTotalMilliseconds(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Refreshes the current task (if one is running), and starts a new one if not.
     */
    public void refreshCurrentTask() {
        cancelCurrentTask();
        startIfNotRunning();
    }

    private void startIfNotRunning() {
        mRunRequested.set(true);
        if (!mIsRunning.compareAndSet(false, true)) {
            // a task runner is already active
            return;
        }

        mExecutor.execute(mTaskRunner);
    }

    private void cancelCurrentTask() {
        final DownloadExecutorTask executingTask = mExecutingTask;
        if (executingTask != null) {
            executingTask.cancel();
        }
    }
}
