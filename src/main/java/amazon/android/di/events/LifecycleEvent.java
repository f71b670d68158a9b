package amazon.android.di.events;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

import android.app.Activity;

import javax.annotation.Nonnull;

/**
 * Generic model for a lifecycle event.
 */
public abstract class LifecycleEvent {

    /**
     * Target activity for the event.
     */
    @Deprecated
    private final  Activity mActivity;


    /**
     * The activity is stored without a null check. None of the event classes here read it in
     * invoke; they act on the target passed to invoke instead.
     */
    public LifecycleEvent(@Nonnull final  Activity activity) {
        mActivity = activity;
    }

    /**
     * Retrieves the target activity for this event.
     *
     * @return target activity for the event.
     */
    @Deprecated
    public Activity getTargetActivity() {
        return mActivity;
    }

    /**
     * Invokes the event-specific method from the provided target object.
     *
     * @param target - target object to receive the call.
     * @param <T> - type - an <code>Activity</code> that implements <code>AsyncDependencyInjectingActivityLifecycle</code>.
     */
    public abstract <T extends  Activity & AsyncDependencyInjectingActivityLifecycle> void invoke(@Nonnull final  T target);
}
