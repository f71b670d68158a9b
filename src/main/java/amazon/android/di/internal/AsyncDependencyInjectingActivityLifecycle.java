package amazon.android.di.internal;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The set of callback methods for the lifecycle of an Activity that run once dependency
 * injection has completed
 *
 */
public interface AsyncDependencyInjectingActivityLifecycle extends InitializingAndroidComponent {

    /**
     * Called in place of onCreate once injection has completed, so injected fields can be used
     * here.
     */
    public void onCreateAfterInject(Bundle savedInstanceState);

    public void onPostCreateAfterInject(Bundle savedInstanceState);

    public void onRestoreInstanceStateAfterInject(Bundle savedInstanceState);

    public void onStartAfterInject();

    public void onRestartAfterInject();

    public void onResumeAfterInject();

    public void onPauseAfterInject();

    public void onStopAfterInject();

    public void onDestroyAfterInject();

    public void onSaveInstanceStateAfterInject(Bundle outState);

    public void onNewIntentAfterInject(Intent intent);

    public void onActivityResultAfterInject(int requestCode, int resultCode, Intent data);

    public void onConfigurationChangedAfterInject(Configuration newConfig);

    /**
     * Reports whether the initialization of this component has finished.
     */
    public boolean isInitializationComplete();

    /**
     * Marks this component to finish early; isFinishingEarly reports whether this was set.
     */
    public void setToFinishEarly();

    /**
     * @return {@code true} if this component was set to finish early during initialization
     */
    public boolean isFinishingEarly();
}
