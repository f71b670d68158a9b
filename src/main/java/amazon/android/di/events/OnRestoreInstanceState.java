package amazon.android.di.events;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

import android.app.Activity;
import android.os.Bundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Models the activity lifecycle event <code>onRestoreInstanceState</code>.
 *
 */
public class  OnRestoreInstanceState extends  LifecycleEvent {

    /**
     * A saved instance.
     */
    private final  Bundle mSavedInstanceState;

    public  OnRestoreInstanceState(@Nonnull final  Activity activity,
                                  @Nullable final  Bundle savedInstanceState) {
        super(activity);
        // A null bundle is kept as is and passed on as null to onRestoreInstanceStateAfterInject.
        mSavedInstanceState = savedInstanceState;
    }

    /**
     * Retrieves a saved instance state. Can be retrieved null. If non-null,
     * it is suggested to <b>not</b> save a reference.
     *
     * @return saved instance state, possibly null.
     */
    public Bundle getSavedInstanceState() {
        return mSavedInstanceState;
    }

    @Override
    public <T extends  Activity & AsyncDependencyInjectingActivityLifecycle>
    void invoke(@Nonnull final  T target) {
        // This is skipped for an activity flagged as finishing early, so nothing is restored into
        // a finishing activity.
        if (!target.isFinishingEarly()) {
            target.onRestoreInstanceStateAfterInject(mSavedInstanceState);
        }
    }
}
