/*
 * Bridges the bundle store's settings and update check into React Native JavaScript, under the
 * module name "AmazonBundleStore". The constructor takes the shared SessionSharedPrefs and
 * update-manager singletons and registers itself with the manager, so the manager can reach the
 * current activity through getActivity. getConstants also captures the app's ReactInstanceManager
 * when one is available. The setters validate and persist values in SessionSharedPrefs and settle
 * their promise right away, while sync hands its promise to the update manager.
 */
package com.amazon.amazonbundlestoreandroid.ABSNativeModules;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.amazon.amazonbundlestoreandroid.AmazonBundleStore;
import com.amazon.amazonbundlestoreandroid.AmazonBundleStoreUpdateManager;
import com.amazon.amazonbundlestoreandroid.Constants.LoadBundleFrequency;
import com.amazon.amazonbundlestoreandroid.Constants.UpdateFrequency;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.amazon.amazonbundlestoreandroid.util.Utilities;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

public class AmazonBundleStoreModule extends ReactContextBaseJavaModule {

    private final AmazonBundleStoreUpdateManager updateManager;
    private SessionSharedPrefs sessionSharedPrefs;

    public AmazonBundleStoreModule(final ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
        this.sessionSharedPrefs = SessionSharedPrefs.getInstance();
        this.updateManager = AmazonBundleStoreUpdateManager.getInstance(reactApplicationContext);
        // Registration must happen in the constructor so the singleton manager holds this module
        // before any sync call reaches it.
        updateManager.setAmazonBundleStoreModule(this);
    }

    /**
     * Sets the instance manager only while none is stored yet. It needs a non-null current
     * activity whose application implements ReactApplication and has a host; otherwise nothing is
     * stored and the next call tries again.
     */
    private void setReactNativeInstanceManager() {
        if (AmazonBundleStore.getReactInstanceManager() == null) {
            final Activity activity = getCurrentActivity();
            Utilities.printLog("current activity = " + activity);
            if (activity != null && getCurrentActivity().getApplication() instanceof ReactApplication) {
                final ReactApplication reactApplication = ((ReactApplication) getCurrentActivity().getApplication());
                if (reactApplication.getReactNativeHost() != null) {
                    AmazonBundleStore.setReactInstanceManager(reactApplication.getReactNativeHost().getReactInstanceManager());
                }
            }
        }
    }

    @Override
    public String getName() {
        return "AmazonBundleStore";
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // Getting the constants is used as the point to capture the instance manager, because an
        // activity may exist by then.
        setReactNativeInstanceManager();
        final Map<String, Object> constants = new HashMap<>();
        // The bundle version code is read once, when the constants are built, so JavaScript sees
        // that value and not later updates.
        constants.put("bundleVersionCode", sessionSharedPrefs.getBundleVersionCode());
        constants.put("UpdateFrequencyAppStart", UpdateFrequency.APP_START.getValue());
        constants.put("UpdateFrequencyAppResume", UpdateFrequency.APP_RESUME.getValue());
        constants.put("UpdateFrequencyManual", UpdateFrequency.MANUAL.getValue());
        constants.put("LoadBundleFrequencyManual", LoadBundleFrequency.MANUAL.getValue());
        constants.put("LoadBundleFrequencyImmediate", LoadBundleFrequency.IMMEDIATE.getValue());
        constants.put("LoadBundleFrequencyOnAppStart", LoadBundleFrequency.ON_APP_START.getValue());
        constants.put("LoadBundleFrequencyOnAppResume", LoadBundleFrequency.ON_APP_RESUME.getValue());
        return constants;
    }

    @ReactMethod
    public void setSegmentId(final String segmentId, final Promise promise) {
        sessionSharedPrefs.setDynamicEnvironmentKey(segmentId);
        // The message is built after the key is stored and reads getEnvironmentKey, so it reports
        // the key actually in effect, which may differ from segmentId.
        String message = "Amazon Bundle Store Environment Key updated to " + SessionSharedPrefs.getInstance().getEnvironmentKey();
        // An empty or null segmentId gets a message saying the key was restored, naming the key
        // now in effect.
        if (TextUtils.isEmpty(segmentId)) {
            message = String.format("Restoring environment key to %s since environment key provided is empty", SessionSharedPrefs.getInstance().getEnvironmentKey());
        }
        promise.resolve(message);
    }

    /**
     * @deprecated Use setSegmentId instead.
     */
    @Deprecated
    @ReactMethod
    public void setEnvironmentKey(final String environmentKey, final Promise promise) {
        // Same behaviour as setSegmentId: store first, then report the key that is now in effect.
        sessionSharedPrefs.setDynamicEnvironmentKey(environmentKey);
        String message = "Amazon Bundle Store Environment Key updated to " + SessionSharedPrefs.getInstance().getEnvironmentKey();
        if (TextUtils.isEmpty(environmentKey)) {
            message = String.format("Restoring environment key to %s since environment key provided is empty", SessionSharedPrefs.getInstance().getEnvironmentKey());
        }
        promise.resolve(message);
    }

    @ReactMethod
    public void setUpdateFrequency(final Integer updateFrequency,
                                   final Promise promise) {
        // getFrequency returns null for a value that matches no UpdateFrequency, and that leads to
        // a rejection. Only matching values are persisted, and they are stored as the raw integer.
        final UpdateFrequency frequency = UpdateFrequency.getFrequency(updateFrequency);
        if (frequency != null) {
            sessionSharedPrefs.setUpdateFrequency(updateFrequency);
            promise.resolve("Bundle Update frequency check is updated to " + frequency.toString());
        } else {
            promise.reject("Error: ", "The set update frequency is not valid");
        }
    }

    @ReactMethod
    public void setLoadBundleFrequency(final Integer loadBundleFrequencyValue,
                                   final Promise promise) {
        // Same validation pattern as setUpdateFrequency: unknown values are rejected and nothing
        // is stored.
        final LoadBundleFrequency loadBundleFrequency = LoadBundleFrequency.getLoadBundleFrequency(loadBundleFrequencyValue);
        if (loadBundleFrequency != null) {
            sessionSharedPrefs.setLoadBundleFrequency(loadBundleFrequencyValue);
            promise.resolve("Loading of a Bundle is updated to " + loadBundleFrequency.toString());
        } else {
            promise.reject("Error", "The set value of bundle loading is not valid");
        }
    }

    @ReactMethod
    public void sync(final Promise promise) {
        // The promise is not settled here; checkForUpdates takes ownership of it.
        updateManager.checkForUpdates(promise);
    }

    @ReactMethod
    public void getBuildVersion(final Promise promise) {
        // Resolves the build version recorded for the bundle marked for loading, which
        // BundleConstructor sets only after a successful construction.
        promise.resolve(sessionSharedPrefs.getLoadBuildVersion());
    }

    /**
     * Public wrapper so other classes, such as the update manager, can get the current activity,
     * which may be null.
     */
    public Activity getActivity() {
        return getCurrentActivity();
    }
}
