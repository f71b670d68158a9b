/*
 * Declares one callback per activity lifecycle step, each given the activity it concerns. Bundles
 * and intents are marked nullable, so implementations must cope with absent saved state, a missing
 * new intent or missing result data.
 */
package amazon.android.di.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Listener for the lifecycle events of an activity, delivered as they happen (before injection
 * has completed).
 */
public interface ActivityLifecycleListener {

    void onCreate(@Nonnull Activity activity, @Nullable Bundle savedInstanceState);

    void onStart(@Nonnull Activity activity);

    void onRestoreInstanceState(@Nonnull Activity activity, @Nullable Bundle savedInstanceState);

    void onPostCreate(@Nonnull Activity activity, @Nullable Bundle savedInstanceState);

    void onRestart(@Nonnull Activity activity);

    void onNewIntent(@Nonnull Activity activity, @Nullable Intent newIntent);

    /**
     * The request and result codes arrive as plain ints, unchecked, alongside the optional result
     * intent.
     */
    void onActivityResult(@Nonnull Activity activity, int requestCode, int resultCode, @Nullable Intent activityResultData);

    void onResume(@Nonnull Activity activity);

    void onPause(@Nonnull Activity activity);

    void onSaveInstanceState(@Nonnull Activity activity, @Nullable Bundle outState);

    void onStop(@Nonnull Activity activity);

    void onDestroy(@Nonnull Activity activity);
}
