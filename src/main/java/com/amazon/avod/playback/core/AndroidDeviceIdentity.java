/*
 * Collects the device and app facts that playback code reads, in a lazily created singleton that
 * initialize fills once from the startup parameters and the package manager. An
 * InitializationLatch guards these fields. initialize starts the latch, assigns the fields, then
 * completes it. Most getters call checkInitialized before reading, so callers either block in
 * waitOnInitialized or test isInitialized first. The fixed flags and getAppMajorVersion skip the
 * latch.
 */
package com.amazon.avod.playback.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.amazon.avod.app.VersionProperties;
import com.amazon.avod.core.InitializationErrorCode;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A class which supplies meta-information about the current running device.
 */
public class AndroidDeviceIdentity implements DeviceIdentity {

    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    public static AndroidDeviceIdentity getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private AndroidDeviceIdentity() { }

    public void initialize(@Nonnull final ApplicationComponents.InitParams initParams)
            throws InitializationException {
        Preconditions.checkNotNull(initParams, "initParams");

        // The latch is started before any field is written, and a null package name throws before
        // it is completed.
        mInitializationLatch.start(120L, TimeUnit.SECONDS);
        final String packageName = initParams.getContext().getPackageName();
        if (packageName == null) {
            throw new InitializationException(InitializationErrorCode.NULL_PACKAGE_NAME,
                    "ATV PackageName is null. Unable to continue with device initialization.");
        }
        DLog.logf("ATV PackageName: %s", packageName);

        try {
            // Flag 0 requests the basic PackageInfo with no optional sections. A
            // NameNotFoundException is only logged and leaves mPackageInfo null, which the version
            // fallback below handles.
            mPackageInfo = initParams.getContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ex) {
            DLog.warnf("Couldn't read package version");
        }

        // When the lookup failed or versionName is null, for example, the client version becomes
        // "1.01.000".
        mATVClientVersion = (null != mPackageInfo && null != mPackageInfo.versionName) ? mPackageInfo.versionName : DEFAULT_VERSION_NAME;
        DLog.warnf("ATV Client Version: %s", mATVClientVersion);
        mDeviceId = initParams.getDeviceId();
        mDeviceTypeId = initParams.getDeviceTypeId();
        mScreenWidthBucket = initParams.getScreenWidthBucket();
        mScreenDensityBucket = initParams.getScreenDensityBucket();
        mCompressedTextureSupported = initParams.isCompressedTextureSupported();
        // Completing only after every assignment above means threads released from
        // waitOnInitialized read filled fields.
        mInitializationLatch.complete();
    }

    @Override
    public void waitOnInitialized() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    @Override
    public boolean isInitialized() {
        return mInitializationLatch.isInitialized();
    }

    @Nonnull
    @Override
    public String getDeviceId() {
        mInitializationLatch.checkInitialized();
        return mDeviceId;
    }

    @Nonnull
    @Override
    public String getDeviceTypeId() {
        mInitializationLatch.checkInitialized();
        return mDeviceTypeId;
    }

    @Override
    public String getAppPackageName() {
        mInitializationLatch.checkInitialized();
        return mPackageInfo.packageName;
    }

    @Override
    public String getATVClientVersion() {
        mInitializationLatch.checkInitialized();
        return mATVClientVersion;
    }

    @Override
    public String getScreenWidthBucket() {
        mInitializationLatch.checkInitialized();
        return mScreenWidthBucket;
    }

    @Override
    public String getScreenDensityBucket() {
        mInitializationLatch.checkInitialized();
        return mScreenDensityBucket;
    }

    @Override
    public boolean isCompressedTextureSupported() {
        mInitializationLatch.checkInitialized();
        return mCompressedTextureSupported;
    }

    /**
     * This flag and the two below are fixed in this implementation, so they read no state and need
     * no initialization.
     */
    @Override
    public boolean isPositanoClient() {
        return false;
    }

    @Override
    public boolean isKidsEditionDevice() {
        return false;
    }

    @Override
    public boolean isThirdParty() {
        return false;
    }

    @Override
    public int getAppMajorVersion() {
        // Reads VersionProperties directly, so unlike the latch-guarded getters it works before
        // initialize has run.
        return VersionProperties.getInstance().getVersionNumber();
    }

    @Override
    public int getAppVersion() {
        mInitializationLatch.checkInitialized();
        // Unlike the version name, versionCode has no fallback, so a failed package lookup
        // surfaces here as IllegalStateException.
        if (mPackageInfo == null) {
            throw new IllegalStateException("Package info is null, cannot retrieve versionCode");
        }
        return mPackageInfo.versionCode;
    }

    private String mDeviceId;
    private String mDeviceTypeId;
    private String mScreenWidthBucket;
    private String mScreenDensityBucket;
    private boolean mCompressedTextureSupported;
    private PackageInfo mPackageInfo;
    private String mATVClientVersion;

    /**
     * Used as the client version when the installed package's versionName cannot be read.
     */
    private static final String DEFAULT_VERSION_NAME = "1.01.000";

    /**
     * Singleton Holder
     */
    private static class SingletonHolder {
        /**
         * Built on the first getInstance call, when the holder class is loaded, so construction is
         * lazy and happens once.
         */
        private static final AndroidDeviceIdentity INSTANCE = new AndroidDeviceIdentity();
    }
}
