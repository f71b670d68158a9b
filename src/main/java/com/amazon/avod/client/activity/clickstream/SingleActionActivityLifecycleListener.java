/*
 * Reduces the activity lifecycle listener interface to one hook. Each callback overridden here
 * ignores its activity, bundle, intent and result arguments and calls runAction. A subclass
 * therefore supplies one method and has it run alike on create, start, restore, post-create,
 * restart, new intent, activity result, resume, pause, save, stop and destroy.
 */
package com.amazon.avod.client.activity.clickstream;

import amazon.android.di.activity.ActivityLifecycleListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An {@link ActivityLifecycleListener} that runs the same action on every lifecycle call.
 */
abstract class SingleActionActivityLifecycleListener implements ActivityLifecycleListener {

    /**
     * Called once for each callback received, with no hint of which one fired, so the action must
     * give a sensible result at any stage, including after onDestroy.
     */
    protected abstract void runAction();

    @Override
    public void onCreate(@Nonnull final Activity activity, @Nullable final Bundle savedInstanceState) {
        runAction();
    }

    @Override
    public void onStart(@Nonnull final Activity activity) {
        runAction();
    }

    @Override
    public void onRestoreInstanceState(@Nonnull final Activity activity, @Nullable final Bundle savedInstanceState) {
        runAction();
    }

    @Override
    public void onPostCreate(@Nonnull final Activity activity, @Nullable final Bundle savedInstanceState) {
        runAction();
    }

    @Override
    public void onRestart(@Nonnull final Activity activity) {
        runAction();
    }

    @Override
    public void onNewIntent(@Nonnull final Activity activity, @Nullable final Intent newIntent) {
        runAction();
    }

    /**
     * The request and result codes are dropped here too; a subclass that needs them has to
     * override this method rather than rely on runAction.
     */
    @Override
    public void onActivityResult(@Nonnull final Activity activity, final int requestCode, final int resultCode,
            @Nullable final Intent activityResultData) {
        runAction();
    }

    @Override
    public void onResume(@Nonnull final Activity activity) {
        runAction();
    }

    @Override
    public void onPause(@Nonnull final Activity activity) {
        runAction();
    }

    @Override
    public void onSaveInstanceState(@Nonnull final Activity activity, @Nullable final Bundle outState) {
        runAction();
    }

    @Override
    public void onStop(@Nonnull final Activity activity) {
        runAction();
    }

    @Override
    public void onDestroy(@Nonnull final Activity activity) {
        runAction();
    }
}
