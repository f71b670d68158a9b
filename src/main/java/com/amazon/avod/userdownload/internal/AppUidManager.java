package com.amazon.avod.userdownload.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.amazon.avod.core.Framework;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages info about apps capable of interacting with Amazon Video.
 */
public class AppUidManager {
    /** App package name for Prime Video VR */
    static final String PVVR_PACKAGE_NAME = "com.amazon.asxr";
    /** App package name for ReadyNow. */
    static final String READYNOW_PACKAGE_NAME = "com.amazon.readynowcore";
    /** App package name for Freetime. */
    static final String KFT_PACKAGE_NAME = "com.amazon.tahoe";
    /** App package name for Amazon Video Example App. */
    static final String EXAMPLE_APP_PACKAGE_NAME = "com.amazon.avod.sdk.example";
    /** App package names for Amazon Video. */
    static final ImmutableSet<String> AIV_PACKAGE_NAMES = ImmutableSet.of(
            "com.amazon.avod",
            "com.amazon.avod.thirdpartyclient");
    /** A set of package names that are known to request downloads. */
    private static ImmutableSet<String> KNOWN_EXTERNAL_DOWNLOAD_OWNERS = ImmutableSet.of(READYNOW_PACKAGE_NAME, KFT_PACKAGE_NAME,
            PVVR_PACKAGE_NAME, EXAMPLE_APP_PACKAGE_NAME);
    private Context mContext;
    private PackageManager mPackageManager;
    /**
     * Every instance method except getNameForUid's positivity check goes through this latch, so
     * none of them can be used before initialize completes.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * Guards mOwningAppUidMap, which lookups read and extend after initialization.
     */
    private final ProfiledLock mUidMapLock = new ProfiledLock(this, ProfiledLock.ThreadUsage.ANY);
    /** A map of the uid to human-readable name of the owning app. */
    private Map<Integer, String> mOwningAppUidMap = new HashMap<Integer, String>();
    /**
     * This is the running app's own package as reported by its Context. isAIVPackage compares
     * against this one value, not against AIV_PACKAGE_NAMES.
     */
    private String mAIVPackageName;

    /**
     * Initializes this manager.
     *
     * @param context used to resolve the installed packages.
     */
    public void initialize(@Nonnull final Context context) {
        // Marks initialization as in progress with a 60 second limit. The complete() call at the
        // end is what lets the checked methods run.
        mInitializationLatch.start(60, TimeUnit.SECONDS);
        mContext = Preconditions.checkNotNull(context, "context");
        mPackageManager = mContext.getPackageManager();
        mAIVPackageName = mContext.getPackageName();
        // Seeds the map so the app's own uid resolves to its package without asking the
        // PackageManager.
        mOwningAppUidMap.put(android.os.Process.myUid(), mAIVPackageName);

        // Resolves the uids of the known owners that are installed. A missing package is only
        // logged, so initialization still completes. In that case isReadyNowInstalled reports
        // false until the ReadyNow uid is looked up later.
        for (final String knownExternalDownloadOwner : KNOWN_EXTERNAL_DOWNLOAD_OWNERS) {
            try {
                final ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(knownExternalDownloadOwner, PackageManager.GET_META_DATA);
                mOwningAppUidMap.put(applicationInfo.uid, knownExternalDownloadOwner);
                DLog.logf("App uid : %s packageName : %s", applicationInfo.uid, knownExternalDownloadOwner);
            } catch (final PackageManager.NameNotFoundException e) {
                DLog.warnf("Cannot find application info for %s", knownExternalDownloadOwner);
            }
        }
        mInitializationLatch.complete();
    }

    /**
     * @param appPackageName to get the owning application for
     * @return the owning application, UNKNOWN if the package is not recognized
     */
    public OwningApplication getApplicationFromPackage(@Nonnull final String appPackageName) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(appPackageName, "appPackageName");
        OwningApplication owningApplication = OwningApplication.UNKNOWN;

        // Only the running app's own package maps to AMAZON_VIDEO. Any package not matched below
        // stays UNKNOWN.
        if (isAIVPackage(appPackageName)) {
            owningApplication = OwningApplication.AMAZON_VIDEO;
        } else if (isReadyNowPackage(appPackageName)) {
            owningApplication = OwningApplication.READY_NOW;
        } else if (isFreetimePackage(appPackageName)) {
            owningApplication = OwningApplication.FREETIME;
        } else if (isPVVRPackage(appPackageName)) {
            owningApplication = OwningApplication.PRIME_VIDEO_VR;
        } else if (isExampleAppPackage(appPackageName)) {
            owningApplication = OwningApplication.SDK_EXAMPLE;
        }

        return owningApplication;
    }

    /**
     * @param appPackageName to check if ReadyNow
     * @return true if the package is ReadyNow, false otherwise
     */
    public static boolean isReadyNowPackage(@Nonnull final String appPackageName) {
        Preconditions.checkNotNull(appPackageName, "appPackageName");
        return READYNOW_PACKAGE_NAME.equals(appPackageName);
    }

    /**
     * @param appPackageName to check
     * @return true if the package is Freetime app.
     */
    public static boolean isFreetimePackage(@Nonnull final String appPackageName) {
        Preconditions.checkNotNull(appPackageName, "appPackageName");
        return KFT_PACKAGE_NAME.equals(appPackageName);
    }

    /**
     * @param appPackageName to check
     * @return true if the package is Prime Video VR app.
     */
    public static boolean isPVVRPackage(@Nonnull final String appPackageName) {
        Preconditions.checkNotNull(appPackageName, "appPackageName");
        return PVVR_PACKAGE_NAME.equals(appPackageName);
    }

    /**
     * @param appPackageName to check.
     * @return true if the package is Amazon Video app, false otherwise.
     */
    public static boolean isAIVPackageUnchecked(@Nonnull final String appPackageName) {
        // Checks against the fixed AIV package set. Unlike isAIVPackage, it needs no
        // initialization and does not depend on which package is running.
        Preconditions.checkNotNull(appPackageName, "appPackageName");
        return AIV_PACKAGE_NAMES.contains(appPackageName);
    }

    /**
     * @param appPackageName to check if it's the AIV package
     * @return true if the package is Amazon Video, false otherwise
     */
    public boolean isAIVPackage(@Nonnull final String appPackageName) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(appPackageName, "appPackageName");
        return mAIVPackageName.equals(appPackageName);
    }

    /**
     * @return the AIV package name
     */
    public String getAIVPackageName() {
        mInitializationLatch.checkInitialized();
        return mAIVPackageName;
    }

    /**
     * @param appPackageName to check if it's the Example App package
     * @return true if the package is Example App, false otherwise
     */
    public static boolean isExampleAppPackage(@Nonnull final String appPackageName) {
        Preconditions.checkNotNull(appPackageName, "appPackageName");
        return EXAMPLE_APP_PACKAGE_NAME.equals(appPackageName);
    }

    /**
     * @return true if ReadyNow is installed, false otherwise.
     */
    public boolean isReadyNowInstalled() {
        mInitializationLatch.checkInitialized();
        // Reads under the lock because getPreferredPackageNameForUid may add entries at the same
        // time.
        final ProfiledLock.Key lock = mUidMapLock.lock("isReadyNowInstalled");

        try {
            return mOwningAppUidMap.containsValue(READYNOW_PACKAGE_NAME);
        } finally {
            mUidMapLock.unlock(lock);
        }
    }

    /**
     * The app that this manager is used from is not allowed, and will throw an {@link IllegalStateException}.
     *
     * @return the package name for the remote process that is calling into this JVM.
     */
    @Nonnull
    public String getNameForRemoteCaller() {
        // Outside an incoming binder transaction this returns the app's own uid, which the next
        // check rejects.
        final int callerUid = Binder.getCallingUid();
        Preconditions.checkState(android.os.Process.myUid() != callerUid, "Using this call from inside the app is not allowed");
        final String appName = getPreferredPackageNameForUid(callerUid);

        if (appName == null) {
            throw new IllegalStateException(String.format("Unable to determine caller for uid %s; please contact the AV team.", callerUid));
        }

        // Only known external owners are accepted. An AIV package resolved for another uid counts
        // as unrecognized.
        if (KNOWN_EXTERNAL_DOWNLOAD_OWNERS.contains(appName)) {
            return appName;
        } else {
            // Every unrecognized caller is counted, tagged with its package name, whether or not
            // the call then fails.
            final SimpleCounterMetric metric = new SimpleCounterMetric("AppUidManager-UnrecognizedCaller", ImmutableList.of("Counter", appName));
            Profiler.reportCounterMetric(metric);

            // Debug configurations report a weak failure and let the call through. Other
            // configurations reject the caller.
            if (Framework.isDebugConfigurationEnabled()) {
                Preconditions2.failWeakly("Unrecognized caller %s; please see https://help.example/unrecognized-caller for next steps.", appName);
                return appName;
            }

            throw new IllegalStateException(String.format("Unrecognized caller %s.", appName));
        }
    }

    /**
     * Gets a human-readable name of the package from the provided app uid. If the application is installed on the device,
     * then the name will parse appropriately from the package manager. If no applications could be resolved,
     * null is returned.
     *
     * @param callerId the UID of the caller (e.g. Binder.getCallingUid())
     * @return the package owned by the UID provided, null is nothing could be resolved.
     */
    @Nullable
    public String getNameForUid(final int callerId) {
        Preconditions2.checkPositive(callerId, "uid");
        return getPreferredPackageNameForUid(callerId);
    }

    /**
     * A uid can have many backing application packages (e.g. with a shared user ID), in which case
     * *any* of those packages can be used to interface with the system.
     *
     * @param callerId the UID of the caller (e.g. Binder.getCallingUid())
     * @return the preferred package associated to the caller, null if no package could be found.
     */
    @Nullable
    private String getPreferredPackageNameForUid(final int callerId) {
        // Caches the first successful resolution per uid. A uid that resolves to nothing is not
        // cached, so it is queried again on the next call.
        mInitializationLatch.checkInitialized();
        final ProfiledLock.Key lock = mUidMapLock.lock("getPreferredPackageNameForUid");

        try {
            String appPackage = mOwningAppUidMap.get(callerId);

            if (appPackage == null) {
                // getPackagesForUid returns null for a uid with no packages; the helper maps that
                // to null.
                appPackage = getPreferredPackageName(mPackageManager.getPackagesForUid(callerId));
                if (appPackage != null) {
                    mOwningAppUidMap.put(callerId, appPackage);
                }
            }
            return appPackage;
        } finally {
            mUidMapLock.unlock(lock);
        }
    }

    /**
     * @param packageNames a set of package names to parse.
     * @return the first package that is in KNOWN_EXTERNAL_DOWNLOAD_OWNERS or AIV_PACKAGE_NAMES, otherwise the first
     *         package. Null if there are no packages.
     */
    @Nullable
    private static String getPreferredPackageName(@Nonnull final String[] packageNames) {
        // Null and empty both mean the uid has no package.
        if (packageNames == null || packageNames.length == 0) {
            return null;
        }

        // The metric is tagged with the first package, which may differ from the one returned.
        if (packageNames.length > 1) {
            // Reports when a uid maps to more than one package.
            final SimpleCounterMetric metric = new SimpleCounterMetric("AppUidManager-MultipleAppPackageNames", ImmutableList.of("Counter", packageNames[0]));
            Profiler.reportCounterMetric(metric);
        }

        // A recognized name wins over array order. For example, {"com.other", "com.amazon.tahoe"}
        // resolves to com.amazon.tahoe. If none is recognized, the first entry is returned.
        for (final String packageName : packageNames) {
            if (KNOWN_EXTERNAL_DOWNLOAD_OWNERS.contains(packageName)
                    || AIV_PACKAGE_NAMES.contains(packageName)) {
                return packageName;
            }
        }

        // Default to the first package.
        return packageNames[0];
    }
}
