package amazon.android.di.events;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Models the activity lifecycle event <code>onCreate</code>.
 *
 */
public class OnCreate extends LifecycleEventWithIntentData {

    /**
     * A saved instance.
     */
    private final  Bundle mSavedInstanceState;

    public OnCreate(@Nonnull final  Activity activity,
                    @Nullable final  Bundle savedInstanceState) {
        // The intent is read from the activity at construction time. A later setIntent on the
        // activity does not change what this event carries.
        this(activity, savedInstanceState, activity.getIntent());
    }

    public OnCreate(@Nonnull final  Activity activity,
                    @Nullable final  Bundle savedInstanceState,
                    @Nullable final  Intent intent) {
        super(activity, intent);

        mSavedInstanceState = savedInstanceState;
    }

    /**
     * Retrieves a saved instance state. Can be retrieved null. If non-null,
     * it is suggested to <b>not</b> save a reference.
     *
     * @return saved instance state, possibly null.
     */
    public  Bundle getSavedInstanceState() {
        return mSavedInstanceState;
    }

    @Override
    public <T extends  Activity & AsyncDependencyInjectingActivityLifecycle>
    void invoke(@Nonnull final  T target) {
        // Unlike the other events, this call is never skipped, because it is the step that can
        // finish the activity. The finishing check below must come after it.
        target.onCreateAfterInject(mSavedInstanceState);

        // If the activity finished during onCreateAfterInject, it is flagged here. Later events
        // then skip their after-inject callbacks.
        if (target.isFinishing()) {
            target.setToFinishEarly();
        }
    }
}
