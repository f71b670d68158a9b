/*
 * Public entry point that sets up and queries the bundle store. init stores its settings in
 * SessionSharedPrefs, registers a lifecycle callback that drives update checks, and captures the
 * React instance manager when the application is a ReactApplication. The other methods read or
 * change that stored state, so init must run first; failures there become an exception or a logged
 * error telling the caller to call init. Bundle paths follow the stored load bundle id:
 * "DefaultBundle" means the bundle shipped in the app assets, and any other id names a folder
 * under files/JSCode.
 */
package com.amazon.amazonbundlestoreandroid;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.amazon.amazonbundlestoreandroid.util.FileUtils;
import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.amazon.amazonbundlestoreandroid.util.Utilities;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * This class contains all the exposed APIs
 */
public class AmazonBundleStore {
    /**
     * Volatile so that values written by init on one thread are visible to reads on other threads;
     * stays null until init runs.
     */
    private static volatile Context applicationContext;
    /**
     * Set by init for React applications or by setReactInstanceManager, and stays null otherwise.
     */
    private static volatile ReactInstanceManager mReactInstanceManager;

    /**
     * for initializing the Amazon bundle store. Developers should call this
     * method before accessing any API.
     */
    public static void init(@NonNull Application application,
                            @NonNull String segmentId,
                            @NonNull String featureId) throws Exception {
        // The shorter overloads fill in defaults: usingDCM is false, and versionName and
        // defaultBundleFileName are null.
        init(application, segmentId, featureId, false, null);
    }

    public static void init(@NonNull Application application,
                            @NonNull String segmentId,
                            @NonNull String featureId,
                            @NonNull String versionName) throws Exception {
        init(application, segmentId, featureId, false, versionName);
    }

    public static void init(@NonNull Application application,
                            @NonNull String segmentId,
                            @NonNull String featureId,
                            boolean usingDCM) throws Exception {
        init(application, segmentId, featureId, usingDCM, null);
    }

    public static void init(@NonNull Application application,
                            @NonNull String segmentId,
                            @NonNull String featureId,
                            boolean usingDCM,
                            @Nullable String versionName) throws Exception {
        init(application, segmentId, featureId, usingDCM, versionName, null);
    }

    public static void init(@NonNull Application application,
                            @NonNull String segmentId,
                            @NonNull String featureId,
                            boolean usingDCM,
                            @Nullable String versionName,
                            @Nullable String defaultBundleFileName) throws Exception {
        // Only the application is checked here, since the annotations do not stop a null at
        // runtime; the string parameters are passed on unchecked.
        if (application == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }

        // Must be assigned before setApplicationVersionName, which reads applicationContext to
        // look up the package version.
        applicationContext = application;
        // Creates the shared preference store that every later getInstance call in this class
        // relies on, so it has to come before them.
        SessionSharedPrefs.setInstance(application);
        setDeviceId();
        SessionSharedPrefs.getInstance().setUsingDCM(usingDCM);
        SessionSharedPrefs.getInstance().setApplicationId(featureId);
        // With null, the default of the shorter overloads, getJSBundleFile cannot match any asset
        // name, so the default bundle path resolves to null.
        SessionSharedPrefs.getInstance().setDefaultBundleFileName(defaultBundleFileName);
        setApplicationVersionName(versionName);
        SessionSharedPrefs.getInstance().setEnvironmentKey(segmentId);

        if (application instanceof ReactApplication) {
            ReactApplication reactApplication = (ReactApplication) application;
            setReactInstanceManager(reactApplication.getReactNativeHost().getReactInstanceManager());
        }

        // One object serves both registrations: the activity callbacks detect the first creation
        // and each resume, and the component callbacks deliver onTrimMemory for background
        // detection.
        AbsActivityLifeCycleCallback absActivityLifeCycleCallback = new AbsActivityLifeCycleCallback(application);
        application.registerActivityLifecycleCallbacks(absActivityLifeCycleCallback);
        application.registerComponentCallbacks(absActivityLifeCycleCallback);
    }

    /**
     * for setting device id. If device id does not exist then generate new UUID.
     */

    private static void setDeviceId() {
        // A stored id is reused across launches, so a new UUID is generated only when the stored
        // id is empty.
        if (SessionSharedPrefs.getInstance().getDeviceId().isEmpty()) {
            SessionSharedPrefs.getInstance().setDeviceId(UUID.randomUUID().toString());
        }
    }

    private static void setApplicationVersionName(@Nullable String versionName) throws Exception {
        final PackageInfo packageInfo;
        // An empty or null versionName falls back to the installed package's versionName; an
        // exception from getPackageInfo propagates out of init.
        if (TextUtils.isEmpty(versionName)) {
            packageInfo = applicationContext
                    .getPackageManager()
                    .getPackageInfo(applicationContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
        }
        final String semverVersionName = Utilities.stripVersionName(versionName);

        // When the app version differs from the stored one, ignoring case (for example stored
        // "1.2.0", now "1.3.0"), both the current and the previous stable bundle records are reset
        // to the shipped default. Bundles downloaded under the old app version are then no longer
        // selected.
        if (!semverVersionName.equalsIgnoreCase(SessionSharedPrefs.getInstance().getAppVersion())){
            SessionSharedPrefs.getInstance().setLoadBundleId("DefaultBundle");
            SessionSharedPrefs.getInstance().setLoadBuildVersion("Offline Bundle");
            SessionSharedPrefs.getInstance().setPreviousStableBundleId("DefaultBundle");
            SessionSharedPrefs.getInstance().setPreviousStableBuildVersion("Offline Bundle");
            SessionSharedPrefs.getInstance().setPreviousStableBundleVersionCode(-1);
        }
        // Stored on every init, so the next init compares against this version.
        SessionSharedPrefs.getInstance().setAppVersion(semverVersionName);
        Utilities.printLog("UIToolkitReactUpdater","the version of the application = " + semverVersionName);
    }

    /**
     * for getting react instance manager
     */

    public static ReactInstanceManager getReactInstanceManager() {
        return mReactInstanceManager;
    }

    /**
     * for setting the react instance manager
     */

    public static void setReactInstanceManager(ReactInstanceManager reactInstanceManager) {
        Utilities.printLog("setReactInstanceManager = " + reactInstanceManager);
        // A null argument is ignored, which keeps any manager already set.
        if (reactInstanceManager != null) {
            mReactInstanceManager = reactInstanceManager;
        }
    }

    /**
     * for getting the js bundle file either from the assets folder or from app data directories of downloaded bundles.
     */

    @Nullable
    public static String getJSBundleFile() {
        try {
            // The comparison ignores case, so any casing of "DefaultBundle" selects the asset
            // bundle.
            if (!"DefaultBundle".equalsIgnoreCase(SessionSharedPrefs.getInstance().getLoadBundleId())) {
                // For example, id "abc" gives <filesDir>/JSCode/abc/index.android.bundle.
                File jsBundle = new File(FileUtils.joinPaths(
                        applicationContext.getFilesDir().getAbsolutePath(),
                        "JSCode",
                        SessionSharedPrefs.getInstance().getLoadBundleId(),
                        "index.android.bundle"));
                // If the downloaded file is missing, the method returns null rather than falling
                // back to the asset bundle.
                if (jsBundle.exists()) {
                    return jsBundle.getAbsolutePath();
                }
            } else {
                String jsBundleFileName = SessionSharedPrefs.getInstance().getDefaultBundleFileName();
                // Lists only the top level of the assets folder, so the default bundle file is
                // found only if it sits there and not in a subfolder.
                String[] assetFiles = applicationContext.getAssets().list("");
                if (assetFiles != null) {
                    List<String> list = Arrays.asList(assetFiles);
                    if (list.indexOf(jsBundleFileName) >= 0) {
                        return "assets://" + jsBundleFileName;
                    }
                } else {
                    String msg = "[ABS Exception] No assets present so unable to get the JSBundle file path from assets";
                    Utilities.printError(msg, new Exception(msg));
                }
            }
        } catch (Exception e) {
            // Any failure, such as applicationContext still being null before init, is logged, and
            // the method returns null instead of throwing.
            Utilities.printError("[ABS Exception] Unable to get JSBundle File path. Please call AmazonBundleStore.init() first to initialize Amazon Bundle Store.", e);
        }

        return null;
    }

    /**
     * for getting the file path of downloaded asset present in the assets folder of the downloaded bundle.
     * @param filePath relative path of the asset file from assets folder present in the downloaded bundle
     */
    @Nullable
    public static String getDownloadedAssetFile(String filePath) {
        try {
            // Only the downloaded bundle folder is searched; while the default bundle is selected,
            // this method returns null.
            if (!"DefaultBundle".equalsIgnoreCase(SessionSharedPrefs.getInstance().getLoadBundleId())) {
                // filePath is joined under the bundle folder, so "img/a.png" with id "abc" gives
                // <filesDir>/JSCode/abc/img/a.png.
                File asset = new File(FileUtils.joinPaths(
                        applicationContext.getFilesDir().getAbsolutePath(),
                        "JSCode",
                        SessionSharedPrefs.getInstance().getLoadBundleId(),
                        filePath));
                if (asset.exists()) {
                    return asset.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            Utilities.printError("[ABS Exception] Unable to get downloaded Asset File path. Please call AmazonBundleStore.init() first to initialize Amazon Bundle Store.", e);
        }

        return null;
    }

    /**
     * for setting the environment key
     */
    @Deprecated
    public static void setEnvironmentKey(String environmentKey) throws Exception {
        try {
            // Empty or null keys are ignored; a non-empty key is written to the same dynamic key
            // that setSegmentId sets.
            if (!TextUtils.isEmpty(environmentKey)) {
                SessionSharedPrefs.getInstance().setDynamicEnvironmentKey(environmentKey);
            }
        } catch (Exception e) {
            // Any failure is replaced by the same init-required message.
            throw new Exception("Please call AmazonBundleStore.init() first to initialize Amazon Bundle Store.");
        }
    }

    /**
     * for setting the segment id
     */
    public static void setSegmentId(String segmentId) throws Exception {
        try {
            if (!TextUtils.isEmpty(segmentId)) {
                // Stored as the dynamic environment key, the same value the deprecated
                // setEnvironmentKey writes.
                SessionSharedPrefs.getInstance().setDynamicEnvironmentKey(segmentId);
            }
        } catch (Exception e) {
            throw new Exception("Please call AmazonBundleStore.init() first to initialize Amazon Bundle Store.");
        }
    }

    /**
     * for getting the build version
     */

    public static String getBuildVersion() throws Exception {
        try {
            // The value is reset to "Offline Bundle" by init whenever the app version changes.
            return SessionSharedPrefs.getInstance().getLoadBuildVersion();
        } catch (Exception e) {
            throw new Exception("Please call AmazonBundleStore.init() first to initialize Amazon Bundle Store.");
        }
    }

    /**
     * for updating the react native bundle
     */

    public static void sync() throws Exception {
        // Checks for init directly instead of relying on a caught exception as the other methods
        // do.
        if (applicationContext == null) {
            throw new Exception("Please call AmazonBundleStore.init() first to initialize Amazon Bundle Store.");
        }
        AmazonBundleStoreUpdateManager.getInstance(applicationContext).checkForUpdates();
    }

    /**
     * for running the app in debug mode
     */

    public static void runInDebug(boolean shouldRunInDebug) throws Exception {
        try {
            // Any failure here is rethrown with the init-required message.
            SessionSharedPrefs.getInstance().setRunInDebug(shouldRunInDebug);
        } catch (Exception e) {
            throw new Exception("Please call AmazonBundleStore.init() first to initialize Amazon Bundle Store.");
        }

    }
}
