package amazon.android.di.events;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

import android.app.Activity;
import android.os.Bundle;

import javax.annotation.Nonnull;

/**
 * Models the activity lifecycle event <code>onSaveInstanceState</code>.
 *
 */
public class  OnSaveInstanceState extends  LifecycleEvent {

    /**
     * A saved instance.
     */
    private final  Bundle mOutState;

    public  OnSaveInstanceState(@Nonnull final  Activity activity,
                               @Nonnull final  Bundle outState) {
        super(activity);
        // The reference itself is kept, so whatever onSaveInstanceStateAfterInject writes lands in
        // the caller's bundle.
        mOutState = outState;
    }

    /**
     * Retrieves the output instance state to save. Must be non-null.
     *
     * @return non-null saved instance state.
     */
    public  Bundle getOutState() {
        return mOutState;
    }

    @Override
    public <T extends  Activity & AsyncDependencyInjectingActivityLifecycle>
    void invoke(@Nonnull final  T target) {

        // When the activity finished early, nothing is written into outState.
        if (!target.isFinishingEarly()) {
            target.onSaveInstanceStateAfterInject(mOutState);
        }
    }
}
