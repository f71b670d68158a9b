package amazon.android.di.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Models an abstract class that can be easily extended with a subset of the activity lifecycle methods
 * that may be of interest to the developer. The base class provides a no-op
 * implementation for all callbacks.
 * <p>
 * General Usage:
 * <p>
 * <code>
 *     public class AnActivityLifecycleTracker extends BaseActivityLifecycleListener {
 *          // ... your class
 *     }
 * </code>
 *
 */
public abstract class BaseActivityLifecycleListener implements ActivityLifecycleListener {

    /**
     * Every callback in this class has an empty body. A subclass overrides only the events it
     * needs, and calling super from an override is harmless but not required.
     */
    @Override
    public void onCreate(@Nonnull final  Activity activity,
                         @Nullable final  Bundle savedInstanceState) {

    }

    @Override
    public void onStart(@Nonnull final  Activity activity) {

    }

    @Override
    public void onRestoreInstanceState(@Nonnull final  Activity activity,
                                       @Nullable final  Bundle savedInstanceState) {

    }

    @Override
    public void onPostCreate(@Nonnull final  Activity activity,
                             @Nullable final  Bundle savedInstanceState) {

    }

    @Override
    public void onRestart(@Nonnull final  Activity activity) {

    }

    @Override
    public void onNewIntent(@Nonnull final  Activity activity,
                            @Nullable final  Intent newIntent) {

    }

    /**
     * requestCode and resultCode arrive unchanged from the caller, and nothing here checks their
     * values.
     */
    @Override
    public void onActivityResult(@Nonnull final  Activity activity, final  int requestCode,
                                 final  int resultCode, @Nullable final  Intent activityResultData) {

    }

    @Override
    public void onResume(@Nonnull final  Activity activity) {

    }

    @Override
    public void onPause(@Nonnull final  Activity activity) {

    }

    /**
     * outState is nullable in this signature, so an override must handle a null bundle.
     */
    @Override
    public void onSaveInstanceState(@Nonnull final  Activity activity,
                                    @Nullable final  Bundle outState) {

    }

    @Override
    public void onStop(@Nonnull final  Activity activity) {

    }

    @Override
    public void onDestroy(@Nonnull final  Activity activity) {

    }
}
