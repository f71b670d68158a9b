package amazon.android.di.events;

import android.app.Activity;
import android.content.Intent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A lifecycle event that carries the {@link Intent} it was delivered with.
 */
public abstract class LifecycleEventWithIntentData extends LifecycleEvent {

    /**
     * The intent of the event, possibly null.
     */
    private final Intent mIntent;

    public LifecycleEventWithIntentData(@Nonnull final Activity activity,
                                        @Nullable final Intent intent) {
        super(activity);
        mIntent = intent;
    }

    /**
     * @return the intent of this event, possibly null.
     */
    @Nullable
    public Intent getIntent() {
        return mIntent;
    }
}
