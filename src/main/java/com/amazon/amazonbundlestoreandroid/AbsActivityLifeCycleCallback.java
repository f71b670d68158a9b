/*
 * Drives automatic bundle update checks and bundle loads from the app's activity and memory
 * callbacks. On the first activity creation it may start an update check, and it clears the shared
 * load flag. onTrimMemory at the UI-hidden level marks the app as backgrounded. The next activity
 * resume combines that mark with the frequencies stored in SessionSharedPrefs to decide whether to
 * check for updates or load a bundle, then clears the mark.
 */
package com.amazon.amazonbundlestoreandroid;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.amazon.amazonbundlestoreandroid.Constants.LoadBundleFrequency;
import com.amazon.amazonbundlestoreandroid.Constants.UpdateFrequency;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.amazon.amazonbundlestoreandroid.util.Utilities;

class AbsActivityLifeCycleCallback implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    private final AmazonBundleStoreUpdateManager updateManager;
    private final SessionSharedPrefs sessionSharedPrefs;
    /**
     * Set only by onTrimMemory and cleared on every resume, so it is true just for the first
     * resume after the UI was hidden.
     */
    private boolean background;
    /**
     * Null until the first activity is created or resumed and never reset afterwards, so it acts
     * as a marker that an activity has already been seen.
     */
    private String activityName;

    AbsActivityLifeCycleCallback(@NonNull final Context context) {
        this.updateManager = AmazonBundleStoreUpdateManager.getInstance(context);
        this.sessionSharedPrefs = SessionSharedPrefs.getInstance();
        background = false;
        activityName = null;
    }

    /**
     * Check for updates when the first activity gets created, unless updates are manual
     */
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // This branch runs at most once per callback instance, since activityName is assigned
        // right after it and never cleared.
        if (activityName == null) {
            if (sessionSharedPrefs.getUpdateFrequency() != UpdateFrequency.MANUAL) {
                updateManager.checkForUpdates();
            }
            // Clearing the flag keeps the resume path from loading a bundle until something sets
            // the flag again.
            sessionSharedPrefs.setShouldLoadBundle(false);
        }

        activityName = activity.getComponentName().getClassName();
    }

    public void onActivityStarted(Activity activity) {}

    /**
     * Check for updates based on configuration frequency
     */
    public void onActivityResumed(Activity activity) {
        activityName = activity.getComponentName().getClassName();
        if (background && sessionSharedPrefs.getUpdateFrequency() == UpdateFrequency.APP_RESUME) {
            updateManager.checkForUpdates();
        }

        // All three conditions must hold: the app is returning from background, the load frequency
        // is set to resume, and the load flag is set.
        if (background && sessionSharedPrefs.getLoadBundleFrequency() == LoadBundleFrequency.ON_APP_RESUME && sessionSharedPrefs.shouldLoadBundle()) {
            Utilities.printLog("load bundle getting called");
            updateManager.loadBundle();
        }
        background = false;
    }

    public void onActivityPaused(Activity activity) {}

    public void onActivityStopped(Activity activity) {}

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    public void onActivityDestroyed(Activity activity) {}

    public void onConfigurationChanged(Configuration newConfig) {}

    /**
     * This gets called before {@link #onActivityResumed(Activity activity)} helps in signaling app going into background
     */
    public void onTrimMemory(int level) {
        // app in background and check update on app resume
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            background = true;
        }
    }

    public void onLowMemory() {}
}
