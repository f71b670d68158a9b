/*
 * Builds a snapshot of the device's display, SIM, software and hardware features and registers it
 * with DCAPS when a set of gating rules allows it. initialize must run first, because building the
 * snapshot reads the stored Application. registerDeviceCapabilitiesIfNeeded first asks
 * shouldRegisterCapabilities whether to upload, then builds the snapshot with
 * determineAVAndroidDeviceCapabilities and sends it. It then records the uploaded snapshot, the
 * sync time or the error time in DCAPSConfig, and the next call's gating decisions read those
 * records. onServiceErrorDueToLackOfDeviceCapabilities touches only the sync time, so it can run
 * without initialization.
 */
package com.amazon.avod.capabilities;

import android.app.Application;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.amazon.avod.capabilities.dcaps.AVAndroidDeviceCapabilities;
import com.amazon.avod.capabilities.dcaps.AVAndroidDeviceCapabilities.Hardware;
import com.amazon.avod.capabilities.dcaps.AVAndroidDeviceCapabilities.Metadata;
import com.amazon.avod.capabilities.dcaps.AVAndroidDeviceCapabilities.Software;
import com.amazon.avod.capabilities.dcaps.DCAPSConfig;
import com.amazon.avod.capabilities.dcaps.DCAPSResponse;
import com.amazon.avod.capabilities.dcaps.DCAPSServiceClient;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.insights.InsightsEventReporter;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.ReflectionUtils.MethodWrapper;
import com.amazon.avod.util.ReflectionUtils.MethodWrapperFactory;
import com.amazon.bolthttp.BoltException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static android.content.Context.TELEPHONY_SERVICE;
import static android.content.Context.WINDOW_SERVICE;
import static android.content.pm.PackageManager.FEATURE_BLUETOOTH;
import static android.content.pm.PackageManager.FEATURE_LOCATION;
import static android.content.pm.PackageManager.FEATURE_LOCATION_GPS;
import static android.content.pm.PackageManager.FEATURE_LOCATION_NETWORK;
import static android.content.pm.PackageManager.FEATURE_TELEPHONY;
import static android.content.pm.PackageManager.FEATURE_TELEPHONY_CDMA;
import static android.content.pm.PackageManager.FEATURE_TELEPHONY_GSM;
import static android.content.pm.PackageManager.FEATURE_WIFI;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * This will take the raw properties from {@link DeviceProperties} and do all necessary
 * transformations to be sent to DCAPS.
 */
public class DeviceCapabilities {

    /**
     * The Bluetooth Low Energy API was introduced with Android API 18. A system feature for it was
     * introduced at the same time and is present on any system supporting it.
     */
    private static final String FEATURE_BLUETOOTH_LE_API_18_AND_UP = "android.hardware.bluetooth_le";

    /**
     * Returns the process-wide instance, which is built on first call through the holder class, so
     * the default collaborators' getInstance calls run at that point rather than at class load.
     */
    public static DeviceCapabilities getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private final DeviceProperties mDeviceProperties;

    private final DCAPSConfig mDCAPSConfig;
    private final Identity mIdentity;
    private final NetworkConnectionManager mNetworkConnectionManager;
    /**
     * Supplies a reflective caller for Display.getRealMetrics(DisplayMetrics), which is bound to
     * the default display on each snapshot.
     */
    private final MethodWrapperFactory<Void> mGetRealDisplayMetricsMethod;
    /**
     * Guards mApplication: registration checks it, and callers such as the sync component wait on
     * it before registering.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Stays null until initialize runs; determineAVAndroidDeviceCapabilities dereferences it
     * without a check.
     */
    private Application mApplication;

    @VisibleForTesting
    DeviceCapabilities(final @Nonnull DeviceProperties deviceProperties,
                       final @Nonnull DCAPSConfig dcapsConfig,
                       final @Nonnull Identity identity,
                       final @Nonnull NetworkConnectionManager networkConnectionManager,
                       final @Nonnull MethodWrapperFactory<Void> getRealDisplayMetricsMethod
    ) {
        mDeviceProperties = checkNotNull(deviceProperties, "deviceProperties");
        mDCAPSConfig = checkNotNull(dcapsConfig, "dcapsConfig");
        mIdentity = checkNotNull(identity, "identity");
        mNetworkConnectionManager = checkNotNull(networkConnectionManager, "networkConnectionManager");
        mGetRealDisplayMetricsMethod = checkNotNull(getRealDisplayMetricsMethod, "getRealDisplayMetricsMethod");
    }

    /**
     * Production wiring: the shared singletons, plus a wrapper that calls getRealMetrics with a
     * DisplayMetrics argument.
     */
    private DeviceCapabilities() {
        this(DeviceProperties.getInstance(),
             DCAPSConfig.getInstance(),
             Identity.getInstance(),
             NetworkConnectionManager.getInstance(),
             new MethodWrapperFactory<Void>(false, Display.class, "getRealMetrics", DisplayMetrics.class));
    }

    /**
     * Initialize this system.
     * @param application The application.
     */
    public void initialize(final @Nonnull Application application) {
        // The latch is started with a 30-second bound before the field is set and completed only
        // after it, so any thread released by complete sees mApplication assigned.
        mInitializationLatch.start(30, TimeUnit.SECONDS);
        mApplication = checkNotNull(application, "application");
        mInitializationLatch.complete();
    }

    /**
     * Waits on the initialization latch for this class to initialize.
     */
    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * Synchronized so overlapping syncs cannot both pass the gate and upload twice. forceUpload
     * skips only the error back-off and TTL checks, not the enabled, account or connectivity
     * checks. A RequestBuildException or BoltException is only logged and leaves both timestamps
     * unchanged, so a later sync tries again without back-off.
     */
    public synchronized void registerDeviceCapabilitiesIfNeeded(final boolean forceUpload) {
        mInitializationLatch.checkInitialized();
        final Optional<User> currentUser = mIdentity.getHouseholdInfo().getCurrentUser();
        // The current user is passed as null when absent, which shouldRegisterCapabilities treats
        // as "no account".
        if (!shouldRegisterCapabilities(currentUser.orNull(), forceUpload)) {
            return;
        }

        final DCAPSServiceClient dcapsServiceClient = new DCAPSServiceClient();

        try {
            final DCAPSResponse response = dcapsServiceClient.registerDeviceCapabilities(determineAVAndroidDeviceCapabilities(),
                                                                                         currentUser);

            if (response.wasSuccessful()) {
                // A fresh snapshot is stored after success; it becomes the value that later
                // TTL-expired checks compare the live device against.
                final AVAndroidDeviceCapabilities currentCapabilities = determineAVAndroidDeviceCapabilities();
                mDCAPSConfig.updateLastDCAPSUpload(currentCapabilities);
                InsightsEventReporter.getInstance().reportDeviceCapabilities(response.getCapabilitySetId());
                DLog.logf("Successfully uploaded data to DCAPS. Capability set ID: %s",
                        DLog.maskString(response.getCapabilitySetId().orNull()));
                mDCAPSConfig.updateLastDCAPSSyncTimeMillis();
            } else {
                if (response.getErrorData().isPresent()) {
                    DLog.warnf("Failed to upload data to DCAPS: Code = %s, Message = %s, Details = %s",
                            response.getErrorData().get().getCode(),
                            response.getErrorData().get().getMessage(),
                            response.getErrorData().get().getDetails());
                }

                // The error time is recorded even when the response has no error data, and it
                // starts the retry back-off in shouldRegisterCapabilities.
                mDCAPSConfig.updateLastDCAPSErrorTimeMillis();
            }
        } catch (final RequestBuildException e) {
            DLog.exceptionf(e, "Error building DCAPS request");
        } catch (final BoltException e) {
            DLog.exceptionf(e, "Error executing DCAPS request: %s", e.getCause());
        }
    }

    /**
     * Indicates that a service call failed because the device capabilities have not been registered.
     * Invalidates the last sync time so the capabilities are uploaded again on the next sync.
     */
    public void onServiceErrorDueToLackOfDeviceCapabilities() {
        mDCAPSConfig.invalidateLastDCAPSSyncTimeMillis();
    }

    /**
     * Checks run in a fixed order: enabled, account, data connection, force, error back-off, never
     * synced, then TTL plus change. A forced upload therefore still needs an account and a
     * connection. The first three checks also run before any snapshot is built.
     */
    private boolean shouldRegisterCapabilities(@Nullable final User currentUser, final boolean forceUpload) {
        // Do not run if DCAPS reporting is not enabled.
        if (!mDCAPSConfig.isDCAPSReportingEnabled()) {
            DLog.logf("DCAPS reporting is not enabled. Ignoring request to report device capabilities");
            return false;
        }

        // We can't upload to DCAPS without an account.
        if (currentUser == null) {
            DLog.logf("Not uploading to DCAPS: no account is registered");
            return false;
        }

        // We can't upload without a data connection.
        if (!mNetworkConnectionManager.hasDataConnection()) {
            DLog.logf("Not uploading to DCAPS: no data connection available");
            return false;
        }

        if (forceUpload) {
            DLog.logf("Uploading to DCAPS: forceUpload parameter was set");
            return true;
        }

        // If we encountered an error recently, wait a while before trying again.
        final Optional<Long> lastDCAPSErrorTimeMillis = mDCAPSConfig.getLastDCAPSErrorTimeMillis();
        if (lastDCAPSErrorTimeMillis.isPresent()) {
            final long dcapsErrorTTLInMillis = mDCAPSConfig.getDCAPSErrorTTLMillis();
            // Example: if the error happened at 1,000 ms with a 600,000 ms TTL and it is now
            // 300,000 ms, then 1,000 + 600,000 - 300,000 = 301,000 ms remain, so the upload is
            // skipped.
            final long timeLeftToRetryInMillis = (lastDCAPSErrorTimeMillis.get()
                    + dcapsErrorTTLInMillis) - System.currentTimeMillis();
            // A result of exactly zero allows the retry.
            if (timeLeftToRetryInMillis > 0) {
                return false;
            }
        }

        // We only need to upload if we have never uploaded, OR if the TTL has expired AND the
        // upload data has changed since the last upload.
        final Optional<Long> lastDCAPSSyncTimeMillis = mDCAPSConfig.getLastDCAPSSyncTimeMillis();
        // A device that has never synced uploads regardless of any stored snapshot.
        if (!lastDCAPSSyncTimeMillis.isPresent()) {
            DLog.logf("Uploading to DCAPS: we have never reported data to DCAPS");
            return true;
        }

        final long dcapsSyncTTLInMillis = mDCAPSConfig.getDCAPSSyncTTLMillis();
        // Example: last sync at 0 with an 86,400,000 ms TTL (one day) and now at 90,000,000 ms
        // gives -3,600,000, meaning the TTL expired 60 minutes ago.
        final long timeLeftToSyncInMillis = (lastDCAPSSyncTimeMillis.get() + dcapsSyncTTLInMillis) - System.currentTimeMillis();
        // Make sure we only upload if we actually have data to upload..
        if (timeLeftToSyncInMillis < 0
                && mDCAPSConfig.getLastDCAPSUpload().isPresent()
                && !mDCAPSConfig.getLastDCAPSUpload().get().equals(determineAVAndroidDeviceCapabilities())) {
            // Negates the remaining time so the log reports how long ago the TTL expired as a
            // positive value.
            final long expiredByInMillis = timeLeftToSyncInMillis * -1;
            DLog.logf("Uploading to DCAPS: Found difference in local device capabilities metadata and current data past TTL by %s minutes (TTL = %s minutes)",
                    TimeUnit.MILLISECONDS.toMinutes(expiredByInMillis),
                    TimeUnit.MILLISECONDS.toMinutes(dcapsSyncTTLInMillis));
            return true;
        } else {
            // Reached when the TTL has not yet expired, or when it has expired but no snapshot was
            // stored or the stored one equals the current snapshot.
            DLog.logf("Not uploading to DCAPS: current data within TTL, %s minutes left (TTL = %s minutes)",
                    TimeUnit.MILLISECONDS.toMinutes(timeLeftToSyncInMillis),
                    TimeUnit.MILLISECONDS.toMinutes(dcapsSyncTTLInMillis));
            return false;
        }
    }

    private AVAndroidDeviceCapabilities determineAVAndroidDeviceCapabilities() {
        // A new DisplayMetrics is used for each call, so values from an earlier snapshot never
        // carry over.
        return determineAVAndroidDeviceCapabilities(new DisplayMetrics());
    }

    @VisibleForTesting
    AVAndroidDeviceCapabilities determineAVAndroidDeviceCapabilities(final @Nonnull DisplayMetrics displayMetrics) {
        final PackageManager packageManager = mApplication.getPackageManager();
        final Display defaultDisplay = ((WindowManager) mApplication.getSystemService(
                WINDOW_SERVICE)).getDefaultDisplay();

        final MethodWrapper<Void> getRealDisplayMetricsMethod = mGetRealDisplayMetricsMethod.createForInstance(defaultDisplay);
        // getRealMetrics fills displayMetrics in place through the wrapper; the test overload lets
        // a caller pass its own object.
        getRealDisplayMetricsMethod.call(displayMetrics);

        final int widthPixels = displayMetrics.widthPixels;
        final int heightPixels = displayMetrics.heightPixels;
        final float xdpi = displayMetrics.xdpi;
        final float ydpi = displayMetrics.ydpi;
        // Physical size is pixels divided by dots per inch, e.g. 1080 / 440 is about 2.45 inches.
        // Because this is float division, a zero density yields Infinity or NaN rather than
        // throwing.
        final float widthInches = widthPixels / xdpi;
        final float heightInches = heightPixels / ydpi;

        // A square display counts as landscape, so its width and height are not swapped.
        final boolean isPortrait = heightPixels > widthPixels;

        final TelephonyManager telephonyManager = (TelephonyManager)mApplication.getSystemService(TELEPHONY_SERVICE);

        // The same major version goes into both Software and the top-level capabilities object.
        final int appMajorVersion = mDeviceProperties.getAppMajorVersion();

        // Dimensions are reported for landscape orientation, so swap width and height in portrait.
        final Metadata metadata = Metadata.newBuilder()
            .manufacturer(mDeviceProperties.getManufacturer())
            .model(mDeviceProperties.getModel())
            .deviceTypeId(mDeviceProperties.getDeviceTypeId())
            .displayWidthBucket(mDeviceProperties.getScreenWidthBucket())
            .displayDensityBucket(mDeviceProperties.getScreenDensityBucket())
            .displayWidthInches(isPortrait? heightInches: widthInches)
            .displayWidthPixels(isPortrait? heightPixels: widthPixels)
            .displayDensityX(isPortrait? ydpi: xdpi)
            .displayHeightInches(isPortrait? widthInches: heightInches)
            .displayHeightPixels(isPortrait? widthPixels: heightPixels)
            .displayDensityY(isPortrait? xdpi: ydpi)
            .simCountryIso(telephonyManager.getSimCountryIso())
            .simOperator(telephonyManager.getSimOperator())
            .simOperatorName(telephonyManager.getSimOperatorName())
            .build();

        final Software software = Software.newBuilder()
            .topLevelClient(mDeviceProperties.getTopLevelClient())
            .apiLevel(mDeviceProperties.getApiLevel())
            .osVersion(mDeviceProperties.getOSVersion())
            .osFlavor(mDeviceProperties.getOSFlavor())
            .softwareVersion(appMajorVersion)
            .build();

        // Each flag comes from hasSystemFeature; Bluetooth LE is queried by its feature string,
        // held in a constant.
        final Hardware hardware = Hardware.newBuilder()
            .chipset(mDeviceProperties.getChipSet())
            .bluetooth(packageManager.hasSystemFeature(FEATURE_BLUETOOTH))
            .bluetooth_le(packageManager.hasSystemFeature(FEATURE_BLUETOOTH_LE_API_18_AND_UP))
            .location(packageManager.hasSystemFeature(FEATURE_LOCATION))
            .location_gps(packageManager.hasSystemFeature(FEATURE_LOCATION_GPS))
            .location_network(packageManager.hasSystemFeature(FEATURE_LOCATION_NETWORK))
            .telephony(packageManager.hasSystemFeature(FEATURE_TELEPHONY))
            .telephony_cdma(packageManager.hasSystemFeature(FEATURE_TELEPHONY_CDMA))
            .telephony_gsm(packageManager.hasSystemFeature(FEATURE_TELEPHONY_GSM))
            .wifi(packageManager.hasSystemFeature(FEATURE_WIFI))
            .build();

        // shouldRegisterCapabilities compares this object with the stored upload using equals, so
        // any field that differs here triggers a re-upload once the TTL has expired.
        final AVAndroidDeviceCapabilities result = new AVAndroidDeviceCapabilities(
                metadata,
                software,
                hardware,
                appMajorVersion);

        return result;
    }

    /**
     * The JVM initializes the holder class once, on first access, so the INSTANCE assignment runs
     * only once even with concurrent getInstance calls.
     */
    private static class SingletonHolder {
        private static final DeviceCapabilities INSTANCE = new DeviceCapabilities();
    }
}
