/*
 * Records an onPause call and replays it through invoke to the activity's onPauseAfterInject.
 */
package amazon.android.di.events;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

import android.app.Activity;

import javax.annotation.Nonnull;

/**
 * Models the activity lifecycle event <code>onPause</code>.
 */
public class OnPause extends LifecycleEvent {

    public OnPause(@Nonnull final Activity activity) {
        super(activity);
    }

    @Override
    public <T extends Activity & AsyncDependencyInjectingActivityLifecycle>
    void invoke(@Nonnull final T target) {
        // Nothing is forwarded when the activity is finishing early.
        if (!target.isFinishingEarly()) {
            target.onPauseAfterInject();
        }
    }
}
