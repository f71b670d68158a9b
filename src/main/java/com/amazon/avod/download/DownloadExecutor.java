package com.amazon.avod.download;

import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Works through a {@link DownloadQueue} one item at a time on its own thread: pending deletions
 * first, then downloads. Each finished task's result goes to the {@link DownloadListenerInternal}.
 */
public class DownloadExecutor<E extends Downloadable> {
    private final DownloadQueue<E> mDownloadQueue;
    private final DownloadListenerInternal<E> mListener;
    private final DownloadExecutorTaskFactory<E> mTaskFactory;
    private final ExecutorService mExecutor;
    private final AtomicBoolean mIsRunning = new AtomicBoolean();
    private final AtomicBoolean mRunRequested = new AtomicBoolean();
    /**
     * Volatile so that cancel, called from other threads, sees the task set on the runner thread.
     */
    private volatile DownloadExecutorTask<E> mExecutingTask;

    private final Runnable mTaskRunner = new Runnable() {
        @Override
        public void run() {
            try {
                // The queue is asked again before every item, so pausing (the queue then offers
                // nothing), losing the connection (no task is made) or shutdown ends the runner
                // between items; cancel ends the item in progress.
                while (!mExecutor.isShutdown()) {
                    mRunRequested.set(false);
                    final Optional<DownloadExecutorTask<E>> task = nextTask();
                    if (!task.isPresent()) {
                        break;
                    }
                    mExecutingTask = task.get();
                    final Result result = task.get().execute();
                    mExecutingTask = null;
                    DLog.logf("DWNLD %s finished %s", result, task.get().getItem());
                    mListener.updateState(task.get().getItem(), result.getNewState(), result.getErrorCode());
                }
            } finally {
                mExecutingTask = null;
                mIsRunning.set(false);
            }
            // A refresh asked for after the empty check but before the flag was cleared is picked up here.
            if (mRunRequested.get() && !mExecutor.isShutdown() && mIsRunning.compareAndSet(false, true)) {
                mExecutor.execute(mTaskRunner);
            }
        }
    };

    DownloadExecutor(@Nonnull final DownloadQueue<E> downloadQueue,
                     @Nonnull final DownloadListenerInternal<E> listener,
                     @Nonnull final DownloadExecutorTaskFactory<E> taskFactory,
                     @Nonnull final ExecutorService executor) {
        mDownloadQueue = Preconditions.checkNotNull(downloadQueue, "downloadQueue");
        mListener = Preconditions.checkNotNull(listener, "listener");
        mTaskFactory = Preconditions.checkNotNull(taskFactory, "taskFactory");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
    }

    /**
     * Cancels the task in progress (its item goes back to the queue) and starts the runner if it
     * is not running, so the queue is looked at afresh.
     */
    public void refreshCurrentTask() {
        final DownloadExecutorTask<E> executingTask = mExecutingTask;
        if (executingTask != null) {
            executingTask.cancel();
        }
        mRunRequested.set(true);
        if (mIsRunning.compareAndSet(false, true)) {
            mExecutor.execute(mTaskRunner);
        }
    }

    @Nonnull
    private Optional<DownloadExecutorTask<E>> nextTask() {
        final Optional<E> deletion = mDownloadQueue.getNextDeletion();
        if (deletion.isPresent()) {
            return mTaskFactory.newDeleteTaskForItem(deletion.get(), mListener);
        }
        final Optional<E> download = mDownloadQueue.getNextDownload();
        if (download.isPresent()) {
            return mTaskFactory.newDownloadTaskForItem(download.get(), mListener);
        }
        return Optional.absent();
    }
}
