/*
 * Captures an onNewIntent call's intent, possibly null, so it can be replayed later to the
 * activity's onNewIntentAfterInject.
 */
package amazon.android.di.events;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

import android.app.Activity;
import android.content.Intent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Models the activity lifecycle event <code>onNewIntent</code>.
 */
public class OnNewIntent extends LifecycleEventWithIntentData {

    public OnNewIntent(@Nonnull final Activity activity,
                       @Nullable final Intent intent) {
        super(activity, intent);
    }

    @Override
    public <T extends Activity & AsyncDependencyInjectingActivityLifecycle>
    void invoke(@Nonnull final T target) {
        // Skipped for an activity that is finishing early, so a late intent does not reach it.
        if (!target.isFinishingEarly()) {
            target.onNewIntentAfterInject(getIntent());
        }
    }
}
