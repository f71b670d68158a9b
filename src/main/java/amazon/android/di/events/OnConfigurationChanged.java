/*
 * Carries a configuration change for an activity. When invoked, it hands the new configuration to
 * the target's after-inject handler, unless the target has been flagged to finish early.
 */
package amazon.android.di.events;

import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;

import android.app.Activity;
import android.content.res.Configuration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Models the activity lifecycle event <code>onConfigurationChanged</code>.
 *
 */
public class  OnConfigurationChanged extends  LifecycleEvent {

    /**
     * The new configuration.
     */
    private final  Configuration mNewConfig;

    public  OnConfigurationChanged(@Nonnull final  Activity activity,
                                  @Nullable final  Configuration newConfig) {
        super(activity);
        mNewConfig = newConfig;
    }

    /**
     * Retrieves the new configuration.
     *
     * @return new config, possibly null.
     */
    public Configuration getSavedInstance() {
        // Returns the configuration given to the constructor, which may be null.
        return mNewConfig;
    }

    @Override
    public <T extends  Activity & AsyncDependencyInjectingActivityLifecycle>
    void invoke(@Nonnull final  T target) {
        // OnCreate.invoke sets this flag when the activity is already finishing after
        // onCreateAfterInject. The check means a configuration change does not reach an activity
        // that ended during creation.
        if (!target.isFinishingEarly()) {
            target.onConfigurationChangedAfterInject(mNewConfig);
        }
    }
}
