/*
 * Checks how the bundle store reacts when the app returns from the background. With update
 * frequency MANUAL no sync request reaches the test server, and with APP_RESUME one does; an
 * update frequency of 7 is rejected. After a rollback sync under load frequency ON_APP_RESUME, the
 * React host keeps its asset bundle until the next return, then reloads from the previous stable
 * bundle. Under MANUAL loading, the rollback instead broadcasts ABS_BUNDLE_UPDATED with the bundle
 * version and reports build version 1.0 from the stored previous stable bundle.
 */
package com.amazon.amazonbundlestoreandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Looper;

import com.amazon.amazonbundlestoreandroid.Constants.LoadBundleFrequency;
import com.amazon.amazonbundlestoreandroid.Constants.UpdateFrequency;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.PromiseImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AbsActivityLifeCycleCallbackTest extends BundleStoreTestBase {

    @Test
    public void updateFrequencyDecidesWhetherTheAppSyncs() throws Exception {
        PromiseImpl invalid = new PromiseImpl();
        // An out-of-range frequency code rejects the promise rather than throwing.
        module.setUpdateFrequency(7, invalid);
        assertTrue(invalid.isRejected());
        module.setUpdateFrequency(UpdateFrequency.MANUAL.getValue(), new PromiseImpl());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // A null after 300 ms means that starting the activity under MANUAL made no request to the
        // server.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));

        module.setUpdateFrequency(UpdateFrequency.APP_RESUME.getValue(), new PromiseImpl());
        // The response is queued before the return, so the request made on resume gets an answer.
        enqueueJson("{\"update\":false}");
        returnFromBackground(activity);
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
    }

    @Test
    public void loadOnResumeReloadsTheReactHostWithTheRolledBackBundleOnReturn() throws Exception {
        File previous = storePreviousStableBundle();
        ReactInstanceManager reactInstanceManager = new ReactInstanceManager(app,
                Collections.<ReactPackage>emptyList(),
                JSBundleLoader.createAssetLoader(app, "assets://index.android.bundle", false), false);
        AmazonBundleStore.setReactInstanceManager(reactInstanceManager);
        module.setUpdateFrequency(UpdateFrequency.MANUAL.getValue(), new PromiseImpl());
        module.setLoadBundleFrequency(LoadBundleFrequency.ON_APP_RESUME.getValue(), new PromiseImpl());
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();

        assertEquals("Rollback triggered", syncRollback().getValue());
        // Before the app returns, the loader still points at the asset bundle and a load is
        // pending in the session prefs.
        assertEquals("assets://index.android.bundle", reactInstanceManager.getBundleLoader().getSourceUrl());
        assertTrue(SessionSharedPrefs.getInstance().shouldLoadBundle());

        returnFromBackground(activity);
        // Runs any work queued on the main looper by the resume before the loader's source is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(previous.getAbsolutePath(), reactInstanceManager.getBundleLoader().getSourceUrl());
        assertNotNull(reactInstanceManager.getCurrentReactContext());
        // The pending-load flag is cleared once the previous stable bundle has been loaded.
        assertFalse(SessionSharedPrefs.getInstance().shouldLoadBundle());
    }

    @Test
    public void manualLoadBroadcastsTheUpdateInsteadOfLoading() throws Exception {
        storePreviousStableBundle();
        module.setLoadBundleFrequency(LoadBundleFrequency.MANUAL.getValue(), new PromiseImpl());

        syncRollback();

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals("ABS_BUNDLE_UPDATED", broadcasts.get(0).getAction());
        assertEquals(1, broadcasts.get(0).getIntExtra("absBundleVersion", 0));
        assertEquals("1.0", AmazonBundleStore.getBuildVersion());
    }

    /**
     * Creates an empty bundle file under jsCodeDir()/b1 and records b1, build 1.0 and version code
     * 1 as the previous stable bundle in the session prefs; the rollback response's bundleVersion
     * of 1 matches that code.
     */
    private File storePreviousStableBundle() throws Exception {
        File bundle = new File(jsCodeDir(), "b1/index.android.bundle");
        bundle.getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, so the assert fails on a
        // leftover file.
        assertTrue(bundle.createNewFile());
        SessionSharedPrefs.getInstance().setPreviousStableBundleId("b1");
        SessionSharedPrefs.getInstance().setPreviousStableBuildVersion("1.0");
        SessionSharedPrefs.getInstance().setPreviousStableBundleVersionCode(1);
        return bundle;
    }

    private PromiseImpl syncRollback() throws Exception {
        enqueueJson("{\"update\":true,\"rollback\":true,\"bundleVersion\":1}");
        PromiseImpl promise = new PromiseImpl();
        module.sync(promise);
        // Waits through awaitSettled until module.sync settles the promise, then hands it back for
        // the caller to inspect.
        return awaitSettled(promise);
    }

    private void returnFromBackground(ActivityController<Activity> activity) {
        activity.pause().stop();
        // Sends the UI-hidden trim signal between stop and restart, as the platform does when the
        // app's UI leaves the screen, before the activity comes back.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        activity.restart().start().resume();
    }
}
