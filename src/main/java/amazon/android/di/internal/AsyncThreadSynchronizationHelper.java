package amazon.android.di.internal;

import amazon.android.di.events.LifecycleEvent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.Nonnull;

/**
 * Coordinates injection on a background thread with lifecycle events, which are queued
 * until injection completes and then run on the main thread
 */
public class AsyncThreadSynchronizationHelper<T extends Activity & AsyncDependencyInjectingActivityLifecycle> {
    /**
     * Events in arrival order. Only the main-thread runnables and onInjectionComplete remove them.
     */
    private final Deque<LifecycleEvent> mLifecycleEventQueue;
    private final Handler mHandler;

    /**
     * True when injection has completed.
     */
    private boolean mHasInjectionCompleted;

    /**
     * True if this activity has been destroyed
     */
    private boolean mIsDestroyed;
    
    /**
     * True if injection completed while the activity was neither finishing nor destroyed,
     * so queued lifecycle events will run.
     */
    private boolean mWillLifecycleEventsRun;

    public AsyncThreadSynchronizationHelper() {
        mLifecycleEventQueue = new ArrayDeque<>();
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Signal that injection has completed and start executing the events in the queue
     *
     * @param activity the associated activity
     */
    public void onInjectionComplete(@Nonnull final T activity) {
        // A second call throws IllegalStateException, so each helper serves one injection.
        Preconditions.checkState(!mHasInjectionCompleted, "Cannot complete injection twice");

        mHasInjectionCompleted = true;

        // If the activity finished or was destroyed before injection ended, queued events are
        // dropped: later queue calls become no-ops and willLifecycleEventsRun stays false.
        if (activity.isFinishing() || mIsDestroyed) {
            destroy();
        } else {
            mWillLifecycleEventsRun = true;

            if (mLifecycleEventQueue.isEmpty()) {
                return;
            }

            // Pop off and execute the first event, then post a message to handle the
            // next event in the queue.
            final LifecycleEvent toExecute = mLifecycleEventQueue.pop();

            // After this first event, each remaining event runs in its own handler message, so
            // other main-thread work can run between events.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO,
                    "OnInjectionComplete:ExecuteFirstEvent:%s", toExecute.getClass().getSimpleName());
            toExecute.invoke(activity);
            Profiler.endTrace(traceKey);

            if (!mLifecycleEventQueue.isEmpty()) {
                mHandler.post(new LifecycleEventRunnable(activity));
            }
        }
    }

    /**
     * Queue up a lifecycle event
     *
     * @param activity the associated activity
     * @param event the lifecycle event to queue or execute immediately
     */
    public void queue(@Nonnull final T activity, @Nonnull final LifecycleEvent event) {
        Preconditions2.checkMainThread();

        if (mIsDestroyed) {
            return;
        }

        // While any event is queued, new ones go to the back. The posted runnable keeps reposting
        // until the queue is empty, so it still reaches them in order.
        if (mHasInjectionCompleted && mLifecycleEventQueue.isEmpty()) {
            // Nothing is pending, so run the event right away on the main thread
            event.invoke(activity);
        } else {
            // Injection is still pending or earlier events are queued; keep the order.
            mLifecycleEventQueue.add(event);
        }
    }

    /**
     * Check if injection was completed
     *
     * @return {@code true} if injection was completed
     */
    public boolean isInjectionComplete() {
        return mHasInjectionCompleted;
    }
    
    /**
     * Check whether queued lifecycle events will run, which is the case once injection completed
     * while the activity was neither finishing nor destroyed.
     */
    public boolean willLifecycleEventsRun() {
        return mWillLifecycleEventsRun;
    }
    
    /**
     * This only stops later queue calls. Events already queued, and runnables already posted,
     * still run.
     */
    public void destroy() {
        mIsDestroyed = true;
    }

    /**
     * Runnable which invokes the next task from the event queue, and posts a new one
     * until no events remain in the queue.
     */
    private class LifecycleEventRunnable implements Runnable {
        private final T mActivity;

        /**
         * @param activity the associated activity
         */
        public LifecycleEventRunnable(@Nonnull final T activity) {
            mActivity = activity;
        }

        @Override
        public void run() {
            // A runnable is posted only when the queue is non-empty, so this pop finds an event.
            final LifecycleEvent toExecute = mLifecycleEventQueue.pop();

            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO,
                    "OnInjectionComplete:ExecuteEvent:%s", toExecute.getClass().getSimpleName());
            toExecute.invoke(mActivity);
            Profiler.endTrace(traceKey);

            if (!mLifecycleEventQueue.isEmpty()) {
                mHandler.post(new LifecycleEventRunnable(mActivity));
            }
        }
    }
}
