package amazon.android.di.events;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

import android.app.Activity;

import javax.annotation.Nonnull;

/**
 * Models the activity lifecycle event <code>onDestroy</code>.
 */
public class OnDestroy extends LifecycleEvent {

    public OnDestroy(@Nonnull final Activity activity) {
        super(activity);
    }

    @Override
    public <T extends Activity & AsyncDependencyInjectingActivityLifecycle>
    void invoke(@Nonnull final T target) {
        // Never skipped, not even for an activity finishing early: onDestroyAfterInject releases
        // the activity's resources when the queued events run.
        target.onDestroyAfterInject();
    }
}
