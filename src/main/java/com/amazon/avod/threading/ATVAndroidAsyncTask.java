package com.amazon.avod.threading;

import android.os.AsyncTask;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ATVAndroidAsyncTask provides nearly an equivalent API to the Android AsyncTask framework, while:
 * - running tasks on its own executor (built with {@link ExecutorBuilder}) by default, or on a
 *   caller-provided {@link ExecutorService}
 * - tracking cancellation itself, so that progress updates and onPostExecute are suppressed
 *   once the task has been cancelled
 */
public abstract class ATVAndroidAsyncTask<Params, Progress, Result> {

    /**
     * Cancelling through the static helpers always asks for a running doInBackground to be
     * interrupted.
     */
    private static final boolean MAY_INTERRUPT_IF_RUNNING = true;

    /**
     * Shared by every instance started with execute(). At most five tasks run at once, further
     * ones wait in the queue, and idle threads exit after one minute. It is made with build(), so
     * forceSynchronousExecution has no effect on it.
     */
    static final ExecutorService ASYNC_TASK_EXECUTOR =
            ExecutorBuilder.newBuilderFor(ATVAndroidAsyncTask.class)
            .withFixedThreadPoolSize(5)
            .allowCoreThreadExpiry(1, TimeUnit.MINUTES)
            .build();

    /**
     * Set before the delegate is cancelled and never cleared. isCancelled therefore reports true
     * even when the delegate's cancel returns false because the task had already finished.
     */
    private final AtomicBoolean mIsCancelled = new AtomicBoolean(false);

    /**
     * All future updates to the task's status are to be delegated to the
     * {@link InternalAsyncTask}.
     */
    InternalAsyncTask<Params, Progress, Result> mAsyncTaskDelegate = new InternalAsyncTask<>(this);

    public static void cancelAsyncTasksIfNeeded(@Nonnull final Iterable<? extends ATVAndroidAsyncTask<?, ?, ?>> tasksToCancel) {
        Preconditions.checkNotNull(tasksToCancel, "tasksToCancel");

        for (final ATVAndroidAsyncTask<?, ?, ?> asyncTask : tasksToCancel) {
            cancelAsyncTaskIfNeeded(asyncTask);
        }
    }

    /**
     * Null is ignored. A task is cancelled whatever its status, which still marks a finished task
     * as cancelled.
     */
    public static void cancelAsyncTaskIfNeeded(@Nullable final ATVAndroidAsyncTask<?, ?, ?> asyncTask) {
        if (asyncTask == null) {
            return;
        }

        DLog.logf("Async task (%s) is (%s), cancelling it", asyncTask, asyncTask.getStatus());
        asyncTask.cancel(MAY_INTERRUPT_IF_RUNNING);
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set first, so a progress update or onPostExecute delivered while the
        // delegate is being cancelled already sees it.
        mIsCancelled.set(true);
        return mAsyncTaskDelegate.cancel(mayInterruptIfRunning);
    }

    // Returns the result of this task.
    public Result getResult() throws InterruptedException, ExecutionException {
        // Blocks until the delegate finishes; AsyncTask.get throws CancellationException for a
        // cancelled task.
        return mAsyncTaskDelegate.get();
    }

    public final AsyncTask.Status getStatus() {
        return mAsyncTaskDelegate.getStatus();
    }

    public final boolean isCancelled() {
        return mIsCancelled.get();
    }

    /**
     * Each AsyncTask will use the {@link #ASYNC_TASK_EXECUTOR} for execution.
     */
    @Nonnull
    public AsyncTask<Params, Progress, Result> execute(final Params... params) {
        // The delegate is created once per instance, and AsyncTask allows a single execution. A
        // second execute or executeOnExecutor call therefore throws IllegalStateException.
        return mAsyncTaskDelegate.executeOnExecutor(ASYNC_TASK_EXECUTOR, params);
    }

    /**
     * This variant allows user to use/pass their own {@link ExecutorService}
     */
    @Nonnull
    public AsyncTask<Params, Progress, Result> executeOnExecutor(@Nonnull final ExecutorService executor, Params... params) {
        return mAsyncTaskDelegate.executeOnExecutor(executor, params);
    }

    protected abstract Result doInBackground(Params... args);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... progress) {
    }

    protected final void publishProgress(final Progress... progress) {
        mAsyncTaskDelegate.publishProgressExternal(progress);
    }

    /**
     * Default implementation for onCancelled(Result result) is to just call
     * onCancelled() implementation.
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    /**
     * The class that actually extends AsyncTask.
     *
     * Delegates each internal task call to the enclosing,
     * {@link ATVAndroidAsyncTask}'s analog before doing the actual work.
     */
    static class InternalAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

        private final ATVAndroidAsyncTask<Params, Progress, Result> mATVAndroidAsyncTask;

        InternalAsyncTask(final ATVAndroidAsyncTask<Params, Progress, Result> atvAndroidAsyncTask) {
            mATVAndroidAsyncTask = atvAndroidAsyncTask;
        }

        public void publishProgressExternal(final Progress... progress) {
            // Checked here and again in onProgressUpdate, because cancel can happen after
            // publishing but before delivery.
            if (mATVAndroidAsyncTask.isCancelled()) {
                // Don't emit publishProgress events if the task has been cancelled
                return;
            }
            super.publishProgress(progress);
        }

        @Override
        protected void onPreExecute() {
            mATVAndroidAsyncTask.onPreExecute();
        }

        @Override
        protected Result doInBackground(Params... args) {
            return mATVAndroidAsyncTask.doInBackground(args);
        }

        @Override
        protected void onProgressUpdate(Progress... progress) {
            if (mATVAndroidAsyncTask.isCancelled()) {
                // Don't emit progress events if the task has been cancelled
                return;
            }

            mATVAndroidAsyncTask.onProgressUpdate(progress);
        }

        @Override
        protected void onCancelled(Result result) {
            mATVAndroidAsyncTask.onCancelled(result);
        }

        @Override
        protected void onCancelled() {
            mATVAndroidAsyncTask.onCancelled();
        }

        @Override
        protected void onPostExecute(Result result) {
            // Uses this class's own flag rather than the delegate's. A cancel that has set the
            // flag but not yet reached the delegate still yields onCancelled(result) instead of
            // onPostExecute.
            if (mATVAndroidAsyncTask.isCancelled()) {
                onCancelled(result);
            } else {
                mATVAndroidAsyncTask.onPostExecute(result);
            }
        }
    }
}
