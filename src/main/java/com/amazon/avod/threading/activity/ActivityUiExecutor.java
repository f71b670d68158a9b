package com.amazon.avod.threading.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.avod.lifetime.ResourceScope;
import com.amazon.avod.metrics.pmet.AVODFrameworkMetrics;
import com.amazon.avod.metrics.pmet.ActivitySimpleNameMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ProfiledRunnable;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

/**
 * An executor service that runs tasks in the UI thread if and only if the Activity is running.
 *
 * In general, this executor should be chosen over the MainThreadExecutor whenever the the task wishes
 * to access the activity for any reason such as looking up dependencies, updating UI, or waiting for
 * another async task.
 */
public class ActivityUiExecutor {

    /**
     * Guards the check-and-post in executeInner against stop() and shutdown(). Without it, a task
     * could be posted just after the queue was cleared and still run.
     */
    private final Object mLock = new Object();

    private final Handler mHandler;

    /**
     * Held weakly so the executor and its queued tasks do not keep the Activity alive once it is
     * gone.
     */
    private final WeakReference<Activity> mActivity;

    /**
     * Volatile because restart() writes this without taking mLock.
     */
    private volatile boolean mIsStopped;

    private volatile boolean mIsShutdown;

    /**
     * Returns a new ActivityUiExecutor for the given Activity.
     *
     * @param activity The Activity to run against
     * @return The ActivityUiExecutor instance
     */
    public static ActivityUiExecutor forActivity(@Nonnull final Activity activity) {
        // Internal implementation detail to scope executors to their activity lifecycle. If you find yourself
        // needing to support a non ResourceScope activity, then you probably don't need an ActivityUiExecutor.
        Preconditions2.checkArgumentWeakly(activity instanceof ResourceScope,
                "Activity passed to ActivityUiExecutor should implement ResourceScope");
        return new ActivityUiExecutor(Preconditions.checkNotNull(activity, "activity"));
    }

    private ActivityUiExecutor(@Nonnull final Activity activity) {
        this(activity, new Handler(Looper.getMainLooper()));
    }

    /**
     * Tasks go to whichever Looper the supplied Handler is bound to.
     */
    ActivityUiExecutor(@Nonnull final Activity activity, @Nonnull final Handler handler) {
        Preconditions.checkNotNull(activity);
        mActivity = new WeakReference<Activity>(activity);
        mHandler = Preconditions.checkNotNull(handler);
        mIsStopped = false;
        mIsShutdown = false;
    }

    /**
     * Runs an {@link ProfiledRunnable} that has access to the Activity if and only if the Activity is still running.
     *
     * @param runnable The ProfiledRunnable to run if the activity is still running.
     */
    public void execute(@Nonnull final ProfiledRunnable runnable) {
        executeInner(new ProfiledRunnableAdapter(runnable));
    }

    /**
     * Runs an {@link ProfiledActivityRunnable} that has access to the Activity if and only if the Activity is still
     * running.
     *
     * @param runnable The ProfiledActivityRunnable to run if the activity is still running.
     */
    public void execute(@Nonnull final ProfiledActivityRunnable runnable) {
        executeInner(runnable);
    }

    /**
     * Both execute overloads end here. While stopped or shut down, tasks are dropped silently and
     * never queued.
     */
    private void executeInner(@Nonnull final ActivityRunnable runnable) {
        Preconditions.checkNotNull(runnable);
        // The flag check and the post share the lock, so stop() or shutdown() cannot clear the
        // queue between them.
        synchronized (mLock) {
            if (!mIsStopped && !mIsShutdown) {
                final ActivityUIRunnable activityUIRunnable = new ActivityUIRunnable(mActivity, runnable);
                mHandler.post(activityUIRunnable);
            }
        }
    }

    /**
     * Turns off the executor. Invoke when the Activity stops. All tasks sent to the executor while it is in the
     * stopped state are ignored and not executed asynchronously. To re-enable the executor, invoke the restart()
     * method.
     */
    public void stop() {
        Preconditions2.checkMainThread();

        synchronized (mLock) {
            mIsStopped = true;
            // Clears tasks already queued while the lock is held. Anything posted before stop()
            // never runs, even after restart().
            cancelAllPendingCalls();
        }
    }

    /**
     * Re-enables the executor event processing if previously stopped due to an invocation of the stop()
     * method.
     */
    public void restart() {
        Preconditions2.checkMainThread();

        // Only new tasks are accepted again. Tasks dropped or cleared while stopped are not
        // re-posted.
        mIsStopped = false;
    }

    /**
     * Shuts down the executor. No further tasks will be run and this executor will not be useful again.
     *
     * @throws IllegalStateException If shutdown() has already been called.
     */
    public void shutdown() {
        Preconditions2.checkMainThread();

        synchronized (mLock) {
            // Shutdown is one-way. A second call throws, and nothing resets mIsShutdown.
            Preconditions.checkState(!mIsShutdown, "Cannot shutdown executor twice");
            mIsShutdown = true;
            cancelAllPendingCalls();
        }
    }

    /**
     * Cancels all pending posted tasks if any.
     */
    public void cancelAllPendingCalls() {
        // Removes every callback and message queued on this Handler, not only ones from execute().
        // It leaves the stopped and shutdown flags unchanged.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Posted task that re-reads the Activity at run time rather than capturing it when posted.
     */
    private static final class ActivityUIRunnable implements Runnable {

        private final WeakReference<Activity> mActivity;

        private final ActivityRunnable mRunnable;

        public ActivityUIRunnable(
                @Nonnull final WeakReference<Activity> activity,
                @Nonnull final ActivityRunnable runnable) {
            this.mActivity = Preconditions.checkNotNull(activity);
            this.mRunnable = Preconditions.checkNotNull(runnable);
        }

        @Override
        public void run() {
            // If the Activity has been collected, get() returns null and this throws on the main
            // thread.
            final Activity activity = Preconditions.checkNotNull(mActivity.get(), "activity");
            // A finishing Activity means a task was queued but not cleared by stop(). It is logged
            // and counted, and never run.
            if (activity.isFinishing()) {
                // If this callback appears in your error logs we should understand why it got to this state by looking at the track stacks of the calling thread and this one.
                Log.e("ActivityLeak", String.format("%s: UI task (%s) executed after activity finished", activity.getClass().getSimpleName(), mRunnable));
                Profiler.reportCounterWithNameParameters(AVODFrameworkMetrics.ACTIVITY_NOT_STOPPED,
                        ImmutableList.of(new ActivitySimpleNameMetric(activity)));
                return;
            }
            mRunnable.run(activity);
        }
    }

    /**
     * A simple adapter implementation of an {@link ActivityRunnable} implementation to run a provided
     * {@link ProfiledRunnable}
     *
     * <p>An {@link ActivityUiExecutor} instance should only ever access an activity via the Runnable it
     * receives to avoid activity/dependency leaking.
     */
    private static final class ProfiledRunnableAdapter implements ActivityRunnable {

        private final ProfiledRunnable mRunnable;

        ProfiledRunnableAdapter(@Nonnull final ProfiledRunnable runnable) {
            this.mRunnable = Preconditions.checkNotNull(runnable, "runnable");
        }

        @Override
        public void run(final Activity activity) {
            // The Activity is ignored, so the wrapped task cannot reach it through this path.
            mRunnable.run();
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("runnable", mRunnable)
                    .toString();
        }
    }
}
