package amazon.android.di.events;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

import android.app.Activity;
import android.os.Bundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Models the activity lifecycle event <code>onPostCreate</code>.
 *
 */
public class  OnPostCreate extends  LifecycleEvent {

    /**
     * A saved instance.
     */
    private final  Bundle mSavedInstanceState;

    public  OnPostCreate(@Nonnull final  Activity activity,
                        @Nullable final  Bundle savedInstanceState) {
        super(activity);
        mSavedInstanceState = savedInstanceState;
    }

    /**
     * Retrieves a saved instance state. Can be retrieved null. If non-null,
     * it is suggested to <b>not</b> save a reference.
     *
     * @return saved instance state, possibly null.
     */
    public Bundle getSavedInstance() {
        // This returns the same bundle that was passed to the constructor, possibly null. The name
        // differs from OnCreate's getSavedInstanceState.
        return mSavedInstanceState;
    }

    @Override
    public <T extends  Activity & AsyncDependencyInjectingActivityLifecycle>
    void invoke(@Nonnull final  T target) {
        // This is skipped once OnCreate has flagged the activity through setToFinishEarly, so
        // post-create work does not run on an activity that finished during create.
        if (!target.isFinishingEarly()) {
            target.onPostCreateAfterInject(mSavedInstanceState);
        }
    }
}
