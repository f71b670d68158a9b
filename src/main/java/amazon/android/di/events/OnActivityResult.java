/*
 * Captures an onActivityResult call's request code, result code and data so it can be replayed
 * later through invoke; the intent is kept by the parent class and may be null.
 */
package amazon.android.di.events;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

import android.app.Activity;
import android.content.Intent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Models the activity lifecycle event <code>onActivityResult</code>.
 */
public class OnActivityResult extends LifecycleEventWithIntentData {

    private final int mRequestCode;
    private final int mResultCode;

    public OnActivityResult(@Nonnull final Activity activity,
                            final int requestCode,
                            final int resultCode,
                            @Nullable final Intent data) {
        super(activity, data);
        mRequestCode = requestCode;
        mResultCode = resultCode;
    }

    @Override
    public <T extends Activity & AsyncDependencyInjectingActivityLifecycle>
    void invoke(@Nonnull final T target) {
        // Dropped entirely for an activity finishing early; otherwise the two codes go through in
        // their original order with the stored intent.
        if (!target.isFinishingEarly()) {
            target.onActivityResultAfterInject(mRequestCode, mResultCode, getIntent());
        }
    }
}
