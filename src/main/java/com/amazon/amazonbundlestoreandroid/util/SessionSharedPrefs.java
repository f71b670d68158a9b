/*
 * Keeps the bundle store's configuration and bundle bookkeeping in one private preferences file,
 * through typed getters and setters that each read or write a single key. Every setter writes its
 * key through its own editor and commits it with apply, so a later read sees the new value at
 * once. A key that was never written reads as a per-key default: "DefaultBundle" or "Offline
 * Bundle" for bundle ids and build versions, -1 for version codes, true for the first-request and
 * metrics flags, and false or an empty string elsewhere. The environment key has two layers, and a
 * run-time value wins over the one given to init.
 */
package com.amazon.amazonbundlestoreandroid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.amazon.amazonbundlestoreandroid.Constants.LoadBundleFrequency;
import com.amazon.amazonbundlestoreandroid.Constants.UpdateFrequency;

/**
 * The bundle store's state, kept in the app's shared preferences so that it outlives the process.
 * There is one instance; setInstance (called by AmazonBundleStore.init) points it at the
 * application's preferences, and getInstance returns null until then.
 */
public class SessionSharedPrefs {

    /**
     * Name of the preferences file; any other name would open a separate, empty store, and values
     * already written under this one would no longer be read.
     */
    private static final String PREFS_NAME = "AmazonBundleStorePrefs";

    /**
     * Defaults for the load, current and previous stable bundle ids before any bundle has been
     * recorded, so those getters never return null.
     */
    private static final String DEFAULT_BUNDLE_ID = "DefaultBundle";
    /**
     * Default build version, read through the same getters as the bundle-id default above.
     */
    private static final String OFFLINE_BUILD_VERSION = "Offline Bundle";

    /**
     * Storage keys; renaming one makes a device's existing value under the old key unreachable,
     * and the getter falls back to its default.
     */
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_USING_DCM = "usingDCM";
    private static final String KEY_APPLICATION_ID = "applicationId";
    private static final String KEY_DEFAULT_BUNDLE_FILE_NAME = "defaultBundleFileName";
    private static final String KEY_ENVIRONMENT_KEY = "environmentKey";
    private static final String KEY_DYNAMIC_ENVIRONMENT_KEY = "dynamicEnvironmentKey";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_LOAD_BUNDLE_ID = "loadBundleId";
    private static final String KEY_LOAD_BUILD_VERSION = "loadBuildVersion";
    private static final String KEY_CURRENT_BUNDLE_ID = "currentBundleId";
    private static final String KEY_CURRENT_BUILD_VERSION = "currentBuildVersion";
    private static final String KEY_BUNDLE_VERSION_CODE = "bundleVersionCode";
    private static final String KEY_PREVIOUS_STABLE_BUNDLE_ID = "previousStableBundleId";
    private static final String KEY_PREVIOUS_STABLE_BUILD_VERSION = "previousStableBuildVersion";
    private static final String KEY_PREVIOUS_STABLE_BUNDLE_VERSION_CODE = "previousStableBundleVersionCode";
    private static final String KEY_PREVIOUS_FAILED_BUNDLE_ID = "previousFailedBundleId";
    private static final String KEY_PERMANENTLY_FAILED_BUNDLE_ID = "permanentlyFailedBundleId";
    private static final String KEY_BUNDLE_CONSTRUCTION_COMPLETE = "bundleConstructionComplete";
    private static final String KEY_CERTIFICATE_URL = "certificateUrl";
    private static final String KEY_BUCKET = "bucket";
    private static final String KEY_FIRST_REQUEST = "firstRequest";
    private static final String KEY_TRACK_METRICS = "trackMetrics";
    private static final String KEY_NO_OF_RETRIES = "noOfRetries";
    private static final String KEY_LAST_UPDATE_TIME_STAMP = "lastUpdateTimeStamp";
    private static final String KEY_UPDATE_FREQUENCY = "updateFrequency";
    private static final String KEY_LOAD_BUNDLE_FREQUENCY = "loadBundleFrequency";
    private static final String KEY_SHOULD_LOAD_BUNDLE = "shouldLoadBundle";
    private static final String KEY_RUN_IN_DEBUG = "runInDebug";

    /**
     * volatile so that a thread calling getInstance without the class lock sees the instance that
     * setInstance published under it.
     */
    private static volatile SessionSharedPrefs instance;

    /**
     * Replaced on every setInstance; volatile so threads already holding the instance switch to
     * the new preferences.
     */
    private volatile SharedPreferences preferences;

    private SessionSharedPrefs() {
    }

    /**
     * Points the one instance at the preferences of this context's application. Holders of the
     * instance keep it, so a later call (a new init) reaches them too.
     */
    public static synchronized void setInstance(Context context) {
        if (instance == null) {
            instance = new SessionSharedPrefs();
        }
        // Preferences are opened on the application context, so the same file is used whichever
        // component's context was passed in, and MODE_PRIVATE limits it to this app.
        instance.preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SessionSharedPrefs getInstance() {
        return instance;
    }

    /**
     * All typed accessors go through these helpers, and each helper touches exactly one key.
     */
    private String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    private void putString(String key, String value) {
        // apply updates the in-memory map before returning and writes to disk in the background,
        // so a get right after a put already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    private int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    private void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    private void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Empty string until a device id has been stored.
     */
    public String getDeviceId() {
        return getString(KEY_DEVICE_ID, "");
    }

    public void setDeviceId(String deviceId) {
        putString(KEY_DEVICE_ID, deviceId);
    }

    public boolean getUsingDCM() {
        return getBoolean(KEY_USING_DCM, false);
    }

    public void setUsingDCM(boolean usingDCM) {
        putBoolean(KEY_USING_DCM, usingDCM);
    }

    public String getApplicationId() {
        return getString(KEY_APPLICATION_ID, "");
    }

    public void setApplicationId(String applicationId) {
        putString(KEY_APPLICATION_ID, applicationId);
    }

    /**
     * Null when the app named no default bundle; getJSBundleFile then has no asset to answer.
     */
    public String getDefaultBundleFileName() {
        return getString(KEY_DEFAULT_BUNDLE_FILE_NAME, null);
    }

    public void setDefaultBundleFileName(String defaultBundleFileName) {
        putString(KEY_DEFAULT_BUNDLE_FILE_NAME, defaultBundleFileName);
    }

    /**
     * The key set at run time (setSegmentId / setEnvironmentKey) when there is one, else the one
     * given to init.
     */
    public String getEnvironmentKey() {
        // An empty run-time key counts as unset, which is how setDynamicEnvironmentKey clears it.
        final String dynamicEnvironmentKey = getString(KEY_DYNAMIC_ENVIRONMENT_KEY, "");
        // With the init key "prod" and the run-time key "beta" this returns "beta"; after the
        // run-time key is cleared to "" it returns "prod".
        return TextUtils.isEmpty(dynamicEnvironmentKey) ? getString(KEY_ENVIRONMENT_KEY, "") : dynamicEnvironmentKey;
    }

    public void setEnvironmentKey(String environmentKey) {
        putString(KEY_ENVIRONMENT_KEY, environmentKey);
    }

    /**
     * An empty or null key clears the run-time key, which restores the one given to init.
     */
    public void setDynamicEnvironmentKey(String dynamicEnvironmentKey) {
        // Null is stored as "" so that getEnvironmentKey's isEmpty check treats both null and ""
        // as cleared.
        putString(KEY_DYNAMIC_ENVIRONMENT_KEY, TextUtils.isEmpty(dynamicEnvironmentKey) ? "" : dynamicEnvironmentKey);
    }

    public String getAppVersion() {
        return getString(KEY_APP_VERSION, "");
    }

    public void setAppVersion(String appVersion) {
        putString(KEY_APP_VERSION, appVersion);
    }

    /**
     * Reads "DefaultBundle" until a load bundle id is written; the current and previous stable ids
     * below share this default.
     */
    public String getLoadBundleId() {
        return getString(KEY_LOAD_BUNDLE_ID, DEFAULT_BUNDLE_ID);
    }

    public void setLoadBundleId(String loadBundleId) {
        putString(KEY_LOAD_BUNDLE_ID, loadBundleId);
    }

    public String getLoadBuildVersion() {
        return getString(KEY_LOAD_BUILD_VERSION, OFFLINE_BUILD_VERSION);
    }

    public void setLoadBuildVersion(String loadBuildVersion) {
        putString(KEY_LOAD_BUILD_VERSION, loadBuildVersion);
    }

    public String getCurrentBundleId() {
        return getString(KEY_CURRENT_BUNDLE_ID, DEFAULT_BUNDLE_ID);
    }

    public void setCurrentBundleId(String currentBundleId) {
        putString(KEY_CURRENT_BUNDLE_ID, currentBundleId);
    }

    public String getCurrentBuildVersion() {
        return getString(KEY_CURRENT_BUILD_VERSION, OFFLINE_BUILD_VERSION);
    }

    public void setCurrentBuildVersion(String currentBuildVersion) {
        putString(KEY_CURRENT_BUILD_VERSION, currentBuildVersion);
    }

    /**
     * -1 until a version code is stored; Utilities.addCommonAttributes sends this value, so events
     * before any bundle carry -1.
     */
    public int getBundleVersionCode() {
        return getInt(KEY_BUNDLE_VERSION_CODE, -1);
    }

    public void setBundleVersionCode(int bundleVersionCode) {
        putInt(KEY_BUNDLE_VERSION_CODE, bundleVersionCode);
    }

    public String getPreviousStableBundleId() {
        return getString(KEY_PREVIOUS_STABLE_BUNDLE_ID, DEFAULT_BUNDLE_ID);
    }

    public void setPreviousStableBundleId(String previousStableBundleId) {
        putString(KEY_PREVIOUS_STABLE_BUNDLE_ID, previousStableBundleId);
    }

    public String getPreviousStableBuildVersion() {
        return getString(KEY_PREVIOUS_STABLE_BUILD_VERSION, OFFLINE_BUILD_VERSION);
    }

    public void setPreviousStableBuildVersion(String previousStableBuildVersion) {
        putString(KEY_PREVIOUS_STABLE_BUILD_VERSION, previousStableBuildVersion);
    }

    /**
     * Same -1 default as the current bundle version code.
     */
    public int getPreviousStableBundleVersionCode() {
        return getInt(KEY_PREVIOUS_STABLE_BUNDLE_VERSION_CODE, -1);
    }

    public void setPreviousStableBundleVersionCode(int previousStableBundleVersionCode) {
        putInt(KEY_PREVIOUS_STABLE_BUNDLE_VERSION_CODE, previousStableBundleVersionCode);
    }

    public void setPreviousFailedBundleId(String previousFailedBundleId) {
        putString(KEY_PREVIOUS_FAILED_BUNDLE_ID, previousFailedBundleId);
    }

    /**
     * Empty string when no bundle has been marked as permanently failed.
     */
    public String getPermanentlyFailedBundleId() {
        return getString(KEY_PERMANENTLY_FAILED_BUNDLE_ID, "");
    }

    public void setPermanentlyFailedBundleId(String permanentlyFailedBundleId) {
        putString(KEY_PERMANENTLY_FAILED_BUNDLE_ID, permanentlyFailedBundleId);
    }

    /**
     * false until construction is marked complete, including on a fresh install.
     */
    public boolean isBundleConstructionComplete() {
        return getBoolean(KEY_BUNDLE_CONSTRUCTION_COMPLETE, false);
    }

    public void setBundleConstructionComplete(boolean bundleConstructionComplete) {
        putBoolean(KEY_BUNDLE_CONSTRUCTION_COMPLETE, bundleConstructionComplete);
    }

    public String getCertificateUrl() {
        return getString(KEY_CERTIFICATE_URL, "");
    }

    public void setCertificateUrl(String certificateUrl) {
        putString(KEY_CERTIFICATE_URL, certificateUrl);
    }

    public String getBucket() {
        return getString(KEY_BUCKET, "");
    }

    public void setBucket(String bucket) {
        putString(KEY_BUCKET, bucket);
    }

    /**
     * Defaults to true, so a fresh install reads as the first request until false is stored.
     */
    public boolean isFirstRequest() {
        return getBoolean(KEY_FIRST_REQUEST, true);
    }

    public void setFirstRequest(boolean firstRequest) {
        putBoolean(KEY_FIRST_REQUEST, firstRequest);
    }

    /**
     * Metrics tracking is on unless false has been stored.
     */
    public boolean getTrackMetrics() {
        return getBoolean(KEY_TRACK_METRICS, true);
    }

    public void setTrackMetrics(boolean trackMetrics) {
        putBoolean(KEY_TRACK_METRICS, trackMetrics);
    }

    /**
     * 0 until the first increment, and again after resetNoOfRetries.
     */
    public int getNoOfRetries() {
        return getInt(KEY_NO_OF_RETRIES, 0);
    }

    /**
     * Synchronized so that two increments through this instance cannot both read the same count;
     * starting from 2, two calls leave 4. The read sees the previous increment because apply has
     * already updated memory.
     */
    public synchronized void incrementNoOfRetries() {
        putInt(KEY_NO_OF_RETRIES, getNoOfRetries() + 1);
    }

    public void resetNoOfRetries() {
        putInt(KEY_NO_OF_RETRIES, 0);
    }

    public void setLastUpdateTimeStamp(long lastUpdateTimeStamp) {
        preferences.edit().putLong(KEY_LAST_UPDATE_TIME_STAMP, lastUpdateTimeStamp).apply();
    }

    /**
     * A stored value that names no frequency reads as APP_START, the default.
     */
    public UpdateFrequency getUpdateFrequency() {
        // The default passed to getInt is APP_START's own value, so an unset key maps straight to
        // APP_START.
        final UpdateFrequency frequency = UpdateFrequency.getFrequency(
                getInt(KEY_UPDATE_FREQUENCY, UpdateFrequency.APP_START.getValue()));
        return frequency != null ? frequency : UpdateFrequency.APP_START;
    }

    /**
     * Expects a value as returned by UpdateFrequency.getValue; getUpdateFrequency maps it back to
     * a constant.
     */
    public void setUpdateFrequency(Integer updateFrequency) {
        putInt(KEY_UPDATE_FREQUENCY, updateFrequency);
    }

    /**
     * A stored value that names no frequency reads as ON_APP_START, the default.
     */
    public LoadBundleFrequency getLoadBundleFrequency() {
        // An unset key reads as ON_APP_START's own value, which maps back to that constant.
        final LoadBundleFrequency frequency = LoadBundleFrequency.getLoadBundleFrequency(
                getInt(KEY_LOAD_BUNDLE_FREQUENCY, LoadBundleFrequency.ON_APP_START.getValue()));
        return frequency != null ? frequency : LoadBundleFrequency.ON_APP_START;
    }

    /**
     * Expects a value as returned by LoadBundleFrequency.getValue.
     */
    public void setLoadBundleFrequency(Integer loadBundleFrequency) {
        putInt(KEY_LOAD_BUNDLE_FREQUENCY, loadBundleFrequency);
    }

    /**
     * false until set, so no bundle load is requested on a fresh install.
     */
    public boolean shouldLoadBundle() {
        return getBoolean(KEY_SHOULD_LOAD_BUNDLE, false);
    }

    public void setShouldLoadBundle(boolean shouldLoadBundle) {
        putBoolean(KEY_SHOULD_LOAD_BUNDLE, shouldLoadBundle);
    }

    /**
     * Utilities.printLog reads this, so true turns on debug logs in a release build too.
     */
    public boolean isRunInDebug() {
        return getBoolean(KEY_RUN_IN_DEBUG, false);
    }

    public void setRunInDebug(boolean runInDebug) {
        putBoolean(KEY_RUN_IN_DEBUG, runInDebug);
    }
}
