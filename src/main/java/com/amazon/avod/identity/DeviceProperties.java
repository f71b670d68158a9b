package com.amazon.avod.identity;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import com.amazon.avod.app.VersionProperties;
import com.amazon.avod.core.InitializationErrorCode;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.framework.R;
import com.amazon.avod.metrics.pmet.EnumeratedCounterMetricTemplate;
import com.amazon.avod.metrics.pmet.MetricComponent;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.amazon.identity.auth.device.api.DeviceDataKeys;
import com.amazon.identity.auth.device.api.DeviceDataStore;
import com.amazon.identity.auth.device.api.DeviceDataStoreException;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Encapsulates Device-Specific information
 */
public class DeviceProperties implements DeviceIdentity {
    //These two package names represent AIV Internal Testing Suites which we must whitelist.
    public static final String AIV_TEST_PLAYER_PACKAGE_NAME = "com.amazon.avod.playback.testapp";
    public static final String AIV_PLAYREADY_LICENSE_TOOL_PACKAGE_NAME = "com.amazon.avod.licensetool";

    private static final int DEBUG_RELEASE_LENGTH = 2;
    private static final int MINOR_VERSION_LENGTH = 4;
    private static final String DEFAULT_VERSION_NAME = "1.01.000";

    private final DevicePropertiesConfig mDevicePropertiesConfig;
    private final InitializationLatch mInitializationLatch;
    private final Set<Runnable> mPostInitializationTasks = Sets.newHashSet();

    //Client version and client package properties
    @Nullable
    private PackageInfo mPackageInfo;
    private String mATVClientVersion;

    //Device platform and deviceTypeID
    @Nullable
    private String mDeviceTypeId;
    @Nullable
    private Device mDevicePlatform;

    //Any one of these booleans should approximate the deviceTypeID and thus the device platform.
    private boolean mIsFireTablet, mIsFireTv, mIsEcho, mIsThirdParty, mIsPositanoClient;
    private boolean mIsKidsEditionDevice;
    @Nullable
    private String mDeviceId;

    private boolean mRequiresRefreshFromMap;

    //Client -wide configurations set at init
    private String mScreenDensityBucket, mScreenWidthBucket;
    private boolean mCompressedTextureSupported;
    private String mTopLevelClient;

    /**
     * Build values are captured once at class load and are identical for every instance.
     */
    private static final String CHIPSET = Build.BOARD;
    private static final String OS_FLAVOR = Build.BRAND;
    private static final String INSTRUCTION_SET = Build.CPU_ABI;
    private static final String OS_BUILD_ID = Build.FINGERPRINT;
    private static final String OS_VERSION = Build.VERSION.RELEASE;
    private static final String MANUFACTURER = Build.MANUFACTURER;
    private static final String MODEL = Build.MODEL;
    /**
     * Example: manufacturer "Acme" and model "X1" give "Acme X1".
     */
    private static final String CANONICAL_MODEL = MANUFACTURER + " " + MODEL;
    private static final int API_LEVEL = Build.VERSION.SDK_INT;

    private static final String[] BUILD_EXTRA_PROPERTIES = {
            Build.BOOTLOADER,
    		Build.CPU_ABI, Build.CPU_ABI2,
    		Build.FINGERPRINT, Build.HARDWARE, Build.HOST,
            Build.RADIO
    };
    /**
     * skipNulls drops any Build field that is null instead of printing "null".
     */
    private static final String EXTRA_LOGGING_INFO = Joiner.on(", ").skipNulls().join(BUILD_EXTRA_PROPERTIES);

    /**
     * Singleton getter
     *
     * @return  the singleton instance
     */
    @Nonnull
    public static DeviceProperties getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Resets the singleton instance.
     */
    public static void resetInstance() {
        // Installs a fresh, uninitialized instance. References already obtained from getInstance
        // keep the old one.
        SingletonHolder.sInstance = new DeviceProperties();
    }

    /**
     * Creates a new, uninitialized instance.
     */
    public DeviceProperties() {
        // All instances share one config singleton, so cached device values outlive resetInstance
        // and setInstance.
        mDevicePropertiesConfig = DevicePropertiesConfig.getInstance();
        mInitializationLatch = new InitializationLatch(this);
    }

    /**
     * Add a Runnable task to be executed after initialization. If initialization has already completed
     * then they will be executed immediately. This method is thread safe.
     *
     * @param runnable
     */
    public void addPostInitializationTask(@Nonnull final Runnable runnable) {
        Preconditions.checkNotNull(runnable, "runnable");

        // The check and the add are under the lock that initialize holds while draining, so a task
        // cannot be queued after the drain and then never run. Tasks run on the calling thread
        // while the lock is held. The HashSet keeps no order and drops a task equal to one already
        // queued.
        synchronized (mPostInitializationTasks) {
            if (mInitializationLatch.isInitialized()) {
                runnable.run();
            } else {
                mPostInitializationTasks.add(runnable);
            }
        }
    }

    /**
     * Set the singleton instance.
     *
     * @param deviceProperties
     */
    public static void setInstance(@Nonnull final DeviceProperties deviceProperties) {
        Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        SingletonHolder.sInstance = deviceProperties;
    }

    /**
     * Initialize DeviceProperties.
     *
     * @param initParams an object containing a subset of pre-requisite device properties
     *          accessed from different locations within the app.
     */
    public void initialize(@Nonnull final InitParams initParams) throws InitializationException {
        Preconditions.checkNotNull(initParams, "initParams");
        // Marks initialization as started on the latch with a 120-second value.
        mInitializationLatch.start(120, TimeUnit.SECONDS);

        /**
         * Get PackageName of the ATV app and set ATVClientVersion.
         */
        final String packageName = initParams.getContext().getPackageName();
        // The package name is required because it keys both the PackageManager lookup and the
        // DeviceDataStore keys.
        if (packageName == null) {
            throw new InitializationException(InitializationErrorCode.NULL_PACKAGE_NAME,
                    "ATV PackageName is null. Unable to continue with device initialization.");
        }

        DLog.logf("ATV PackageName: %s", packageName);
        // A missing package only logs a warning. mPackageInfo then stays null and the client
        // version falls back to DEFAULT_VERSION_NAME.
        try {
            mPackageInfo = initParams.getContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            // Catch if package is not installed.
            DLog.warnf("Couldn't read package version");
        }
        this.mATVClientVersion =
                mPackageInfo == null || mPackageInfo.versionName == null ? DEFAULT_VERSION_NAME : mPackageInfo.versionName;
        DLog.logf("ATV Client Version: %s", mATVClientVersion);

        //Let's check if the deviceTypeId and Kids Edition boolean have been cached
        final Optional<String> cachedDeviceTypeId = mDevicePropertiesConfig.getLastSeenDeviceTypeId();
        final Optional<String> cachedDeviceId = mDevicePropertiesConfig.getLastSeenDeviceId();
        final boolean cachedIsKidsEdition = mDevicePropertiesConfig.getLastSeenIsKidsEditionTablet();

        mRequiresRefreshFromMap = false;
        //If, by chance, there is nothing cached, we will need to wait for MAP init to fill the data for us
        //while properly invalidating existing data
        if (cachedDeviceTypeId.isPresent() && cachedDeviceId.isPresent()) {
            initializeDataFromStoredProperties(
                    cachedDeviceTypeId.get(), cachedIsKidsEdition, cachedDeviceId.get(), initParams.getContext());
        }

        // mRequiresRefreshFromMap is true only if the cached device type resolved to a Device. In
        // that case MAP is not touched here and the data is served from cache until
        // refreshDataFromMAP runs. If resolve failed, the flag stays false, so MAP initializes now
        // and replaces the cached device type ID already written to mDeviceTypeId.
        if (!mRequiresRefreshFromMap) {
            //Initialize MAP at this level if we aren't using the cached properties only
            initializeDataFromMAP(initParams.getContext());
        }

        //Determine if the client's config.xml has the indicated device types set
        final Resources resources = initParams.getContext().getResources();
        mIsFireTablet = resources.getBoolean(R.bool.isFireTablet);
        mIsFireTv = resources.getBoolean(R.bool.isFireTv);
        mIsEcho = resources.getBoolean(R.bool.isEcho);
        mIsThirdParty = resources.getBoolean(R.bool.isThirdParty);
        mIsPositanoClient = resources.getBoolean(R.bool.isPositanoClient);
        // Positano is not among the exclusive flags and may be set together with any one of them.
        // Exactly one of the other four is expected.
        verifyOnlyOneDeviceTypeIsSet(mIsFireTablet, mIsFireTv, mIsEcho, mIsThirdParty);

        // "Cache" is logged exactly when the cached values were resolved and used.
        DLog.logf("Finished initializing deviceProperties from %s. deviceTypeId=%s, deviceId=%s, devicePlatform=%s",
                (mRequiresRefreshFromMap ? "Cache" : "MAP"), mDeviceTypeId, DLog.maskString(mDeviceId), mDevicePlatform);

        // Waiting here before completing the latch lets getAppVersion and getAppMajorVersion read
        // VersionProperties as soon as isInitialized returns true.
        VersionProperties.getInstance().waitForInitializationUninterruptibly();
        mScreenDensityBucket = initParams.getScreenDensityBucket();
        mScreenWidthBucket = initParams.getScreenWidthBucket();
        mCompressedTextureSupported = initParams.isCompressedTextureSupported();
        mTopLevelClient = initParams.getTopLevelClient();
        // The latch completes before the pending tasks are drained. addPostInitializationTask
        // checks the latch under the same lock, so each task is either queued and drained here or
        // run directly by its caller, never both.
        mInitializationLatch.complete();
        DLog.devf("Finished initializing DeviceProperties");

        // After this block the set is empty and later tasks run immediately, so each queued task
        // runs once.
        synchronized (mPostInitializationTasks) {
            for (final Runnable runnable : mPostInitializationTasks) {
                runnable.run();
            }
            mPostInitializationTasks.clear();
        }
    }

    /**
     * Forces a refresh of the device-specific information from MAP
     * @param context The Android application context
     */
    public void forceRefreshDataFromMAP(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        // Setting the flag makes the refresh run even when initialize already read from MAP.
        mRequiresRefreshFromMap = true;
        refreshDataFromMAP(context);
    }

    /**
     * Attempts to refresh the device details from MAP, recovering gracefully if something fails.
     * @param context
     */
    public void refreshDataFromMAP(@Nonnull final Context context) {
        // Calling this before initialize completes fails the latch check. When initialize read
        // from MAP and no force was requested, this returns without querying MAP.
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(context, "context");
        //If we don't have to refresh, we just skip!
        if (!mRequiresRefreshFromMap) {
            return;
        }

        //Caching the old values for later
        final String oldDeviceTypeId = mDeviceTypeId;
        final String oldDeviceId = mDeviceId;
        final boolean isOldKids = mIsKidsEditionDevice;
        // If MAP fails partway, fields assigned before the exception keep their new values. The
        // comparison below can then report a change. Clearing the cache makes the next initialize
        // skip the cached path and go to MAP.
        try {
            initializeDataFromMAP(context);
        } catch (InitializationException e) {
            mDevicePropertiesConfig.clearLastSeenData();
            DLog.exceptionf(e, "Device properties refresh from MAP failed");
        }
        // Objects.equal treats two nulls as equal, so an ID absent before and after counts as no
        // change.
        if (!Objects.equal(mDeviceTypeId, oldDeviceTypeId)
                || !Objects.equal(mDeviceId, oldDeviceId)
                || !Objects.equal(mIsKidsEditionDevice, isOldKids)) {
            Profiler.reportCounterWithoutParameters(DevicePropertiesMetrics.REFRESH_CHANGE);
            DLog.logf("Device properties refresh from MAP succeeded: data has changed since last cache. "
                            + "DTID: %s to %s, DSN: %s to %s, KET: %s to %s",
                    oldDeviceTypeId, mDeviceTypeId,
                    DLog.maskString(oldDeviceId), DLog.maskString(mDeviceId),
                    isOldKids, mIsKidsEditionDevice);
        } else {
            Profiler.reportCounterWithoutParameters(DevicePropertiesMetrics.REFRESH_NO_CHANGE);
            DLog.logf("Device properties refresh from MAP succeeded: no change from cached data");
        }
    }

    /**
     * Re-Initializes DeviceProperties synchronously from the cached configuration.
     * @param cachedDTID The cached device type id
     * @param cachedIsKids The cached kids flag
     * @param cachedDeviceId The cached DeviceId
     * @param context The Android Application Context
     */
    private void initializeDataFromStoredProperties(@Nonnull final String cachedDTID,
            final boolean cachedIsKids,
            @Nonnull final String cachedDeviceId,
            @Nonnull final Context context) {
        // The device type ID is assigned before resolve, so an unresolvable cached ID stays in the
        // field until MAP replaces it.
        mDeviceTypeId = cachedDTID;
        final Optional<Device> potentialDevice = Device.resolve(context, cachedDTID);
        if (!potentialDevice.isPresent()) {
            //This case is if, for example, an invalid cache is read.
            return;
        }
        mDevicePlatform = potentialDevice.get();
        mIsKidsEditionDevice = cachedIsKids;
        mDeviceId = cachedDeviceId;
        // Marks that the live data came from cache, so refreshDataFromMAP will query MAP and
        // report whether anything changed.
        mRequiresRefreshFromMap = true;
    }

    /**
     * Initializes Device-Specific data from MAP, which is then cached locally
     *
     * @param context The Android Application Context
     * @throws InitializationException If a valid device type ID or device ID cannot be read from the DeviceDataStore
     */
    private void initializeDataFromMAP(@Nonnull final Context context)
            throws InitializationException {
        /**
         * Initialize the AVOD MAP layer.
         */
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "DeviceProperties:MAPInit");
        AVODMAPInit.getInstance().initializeAndWaitUninterruptibly();
        Profiler.endTrace(traceKey);

        //Use the DeviceDataStore to obtain DSN, deviceTypeID, and Kids Edition boolean
        final DeviceDataStore deviceDataStore = DeviceDataStore.getInstance(context);
        final String packageName = context.getPackageName();
        mDeviceTypeId = retrieveDeviceTypeId(deviceDataStore, packageName);

        final Optional<Device> potentialDevice = Device.resolve(context, mDeviceTypeId);
        if (!potentialDevice.isPresent()) {
            throw new InitializationException(InitializationErrorCode.UNSUPPORTED_DEVICE_TYPE_ID,
                    String.format("Device type ID is not supported by this application version: %s."
                            + " Attempted to resolve DTID with packageName (%s) and packageDeviceTypeIdKey (%s)",
                            mDeviceTypeId, packageName, DeviceDataKeys.getDeviceTypeKeyForPackage(packageName)));
        }
        mDevicePlatform = potentialDevice.get();

        // The Fire tablet flag is read from the resources here, because initialize loads the
        // config.xml flags into the fields only after this runs.
        mIsKidsEditionDevice = context.getResources().getBoolean(R.bool.isFireTablet)
                && isKidsEditionDevice(deviceDataStore);
        mDeviceId = retrieveDeviceId(deviceDataStore, packageName);

        //Cache the deviceTypeId, deviceId, and Kids Edition boolean for future use
        mDevicePropertiesConfig.setLastSeenDevicePropertiesInfo(
                mDeviceTypeId, mDeviceId, mIsKidsEditionDevice);
    }

    /**
     * Checks the various flags passed in from the ATV client config.xml.
     * <b>IMPORTANT: ONLY ONE may be set to true.</b>
     * Fails a weak precondition if more than one is set to true, and another if none are set.
     * @param flags The varargs boolean list
     */
    private void verifyOnlyOneDeviceTypeIsSet(final boolean... flags) {
        // The count is checked inside the loop so a second true value is reported as soon as it is
        // seen.
        int setToTrue = 0;
        for (final boolean b : flags) {
            if (b) {
                ++setToTrue;
            }
            if (setToTrue > 1) {
                Preconditions2.fail("More than one device type boolean was set to true in the top level client's config.xml");
            }
        }
        // Reached when no exclusive device flag is true in the resources.
        if (setToTrue == 0) {
            Preconditions2.fail("No device type boolean was set in the top level client's config.xml");
        }
    }

    @Override
    public void waitOnInitialized() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    @Override
    public boolean isInitialized() {
        return mInitializationLatch.isInitialized();
    }

    private @Nonnull String retrieveDeviceTypeId(@Nonnull final DeviceDataStore deviceDataStore, @Nonnull final String packageName)
            throws InitializationException {
        Preconditions.checkNotNull(deviceDataStore, "deviceDataStore");
        Preconditions.checkNotNull(packageName, "packageName");

        final String packageDeviceTypeIdKey = DeviceDataKeys.getDeviceTypeKeyForPackage(packageName);

        try {
            String deviceTypeId;

            //Internal test packages use a fixed device type ID
            if (AIV_TEST_PLAYER_PACKAGE_NAME.equals(packageName)
                    || AIV_PLAYREADY_LICENSE_TOOL_PACKAGE_NAME.equals(packageName)) {
                return "A43PXU4ZN2AL1";
            }

            deviceTypeId = deviceDataStore.getValue(packageDeviceTypeIdKey);
            DLog.logf("Used packageDeviceTypeIdKey: (%s) to set result: (%s)", packageDeviceTypeIdKey, deviceTypeId);
            // The package-specific key takes precedence. The central "DeviceType" entry is
            // consulted only when that key has no value.
            if (deviceTypeId == null) {
                deviceTypeId = deviceDataStore.getValue("DeviceType");
                DLog.logf("Result was null. Used central DTID (%s) to set result: (%s)", "DeviceType", deviceTypeId);
            }
            if (deviceTypeId != null) {
                return deviceTypeId;
            }
        } catch (final DeviceDataStoreException e) {
            // A store failure and an absent value both map to UNKNOWN_DEVICE_TYPE_ID. Only the
            // failure carries the cause.
            throw new InitializationException(InitializationErrorCode.UNKNOWN_DEVICE_TYPE_ID,
                    String.format("Retrieved null DeviceTypeId from the DeviceDataStore on %s device", Build.MANUFACTURER), e);
        }

        throw new InitializationException(InitializationErrorCode.UNKNOWN_DEVICE_TYPE_ID,
                String.format("Retrieved null DeviceTypeId from the DeviceDataStore on %s device", Build.MANUFACTURER));
    }

    private @Nonnull String retrieveDeviceId(@Nonnull final DeviceDataStore deviceDataStore, @Nonnull final String packageName)
            throws InitializationException {
        // The platform check must come first because the Grover exception below depends on
        // mDevicePlatform. initializeDataFromMAP resolves the platform before calling this.
        Preconditions.checkNotNull(mDevicePlatform, "Device platform must be initialized prior to DSN");
        Preconditions.checkNotNull(deviceDataStore, "deviceDataStore");
        Preconditions.checkNotNull(packageName, "packageName");

        String deviceId;

        if (AIV_TEST_PLAYER_PACKAGE_NAME.equals(packageName) || AIV_PLAYREADY_LICENSE_TOOL_PACKAGE_NAME.equals(packageName)) {
            return generateFakeDSN();
        }

        // Only ThirdParty_GroverPreInstall may proceed without a DSN, whether the store throws or
        // returns null. Every other platform fails initialization.
        boolean isAllowedNullDSN = false;
        if (mDevicePlatform == Device.ThirdParty_GroverPreInstall) {
            //isAllowedNullDSN is set to true for de-registered Grover devices. They start with a null DSN value
            // at ATV startup.
            isAllowedNullDSN = true;
        }

        try {
            deviceId = deviceDataStore.getValue("Device Serial Number");
        } catch (final DeviceDataStoreException e) {
            if (!isAllowedNullDSN) {
                throw new InitializationException(InitializationErrorCode.UNKNOWN_DEVICE_ID,
                        String.format("Unable to reteive the DeviceId from the DeviceDataStore on %s device", mDevicePlatform), e);
            }
            deviceId = null;
        }

        if (deviceId != null) {
            return deviceId;
        }

        if (!isAllowedNullDSN) {
            throw new InitializationException(InitializationErrorCode.UNKNOWN_DEVICE_ID,
                    String.format("Unable to reteive the DeviceId from the DeviceDataStore on %s device", mDevicePlatform));
        }

        DLog.logf("Generating fake DSN for %s device (de-registered Grover use case)", mDevicePlatform);
        // A fresh random ID is generated on each MAP initialization, so this device ID changes
        // across refreshes and is what gets cached.
        deviceId = generateFakeDSN();
        return deviceId;
    }

    /**
     * Method resolves if the device running the client is a Kids Edition tablet or not. We use a string value stored in the Amazon Devices
     * Data Store (DDS) to determine if the device is a KET. If the field does not exist in the DDS or if the field is set to false, the device
     * will be considered a non-KET.
     *
     * @param deviceDataStore instance to retrieve the KET status.
     * @return {@code true} if we can successfully retrieve the KET status and determined that it is a KET device.
     */
    private boolean isKidsEditionDevice(@Nonnull final DeviceDataStore deviceDataStore) {
        try {
            final String isKETString = deviceDataStore.getValue("ke_device");
            DLog.logf("Kids Edition(KET) flag = %s", isKETString);

            // parseBoolean treats null, a missing value, or anything other than case-insensitive
            // "true" as false.
            return Boolean.parseBoolean(isKETString);
        } catch (final DeviceDataStoreException e) {
            DLog.warnf("Reading KET information from DDS resulted in exception: %s. Indicating non-KET", e.getMessage());
            return false;
        }
    }

    private static String generateFakeDSN() {
        // A UUID string has 36 characters including 4 hyphens, so this yields 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    @Override
    public String getDeviceId() {
        mInitializationLatch.checkInitialized();
        return mDeviceId;
    }

    @Override
    @Nullable
    public String getDeviceTypeId() {
        mInitializationLatch.checkInitialized();
        return mDeviceTypeId;
    }

    /**
     * If the deviceTypeId has been cached stored, get it regardless of initialization state.
     * <p>
     * CAUTION: This should only be used carefully.
     * </p>
     * @return If present, a string representing the deviceTypeId
     */
    @Nonnull
    public Optional<String> getDeviceTypeIdBeforeInit() {
        // There is no latch check. This may return a cached ID that MAP later replaces, or a value
        // set during an initialize that has not yet completed.
        return Optional.fromNullable(mDeviceTypeId);
    }

    /**
     * If the deviceId has been cached stored, get it regardless of initialization state.
     * <p>
     * CAUTION: This should only be used carefully.
     * </p>
     * @return If present, a string representing the deviceId (DSN)
     */
    @Nonnull
    public Optional<String> getDeviceIdBeforeInit() {
        return Optional.fromNullable(mDeviceId);
    }

    /**
     * @return If present, a string representing the device name
     */
    @Nonnull
    public Optional<String> getDeviceNameBeforeInit() {
        // Null until a device type has been resolved from cache or MAP.
        if (mDevicePlatform != null) {
            return Optional.of(mDevicePlatform.name());
        }
        return Optional.absent();
    }

    @Override
    public boolean isKidsEditionDevice() {
        mInitializationLatch.checkInitialized();
        return mIsKidsEditionDevice;
    }

    @Nonnull
    public Device getDevice() {
        mInitializationLatch.checkInitialized();
        return mDevicePlatform;
    }

    public String getFirmwareVersion() {
        return OS_BUILD_ID;
    }

    public String getChipSet() {
        return CHIPSET;
    }

    public String getInstructionSet() {
        return INSTRUCTION_SET;
    }

    public String getManufacturer() {
        return MANUFACTURER;
    }

    public String getModel() {
        return MODEL;
    }

    public String getCanonicalModel() {
        return CANONICAL_MODEL;
    }

    public int getApiLevel() {
        return API_LEVEL;
    }

    public String getOSVersion() {
        return OS_VERSION;
    }

    public String getOSFlavor() {
        return OS_FLAVOR;
    }

    /**
     * @return the version of ATV (VMS) Client that is currently running
     */
    @Override
    @Nonnull
    public String getATVClientVersion() {
        mInitializationLatch.checkInitialized();
        return mATVClientVersion;
    }

    /**
     * @return the package name of the currently running application
     */
    @Override
    public String getAppPackageName() {
        mInitializationLatch.checkInitialized();
        // mPackageInfo is assigned only by initialize.
        return mPackageInfo.packageName;
    }

    /**
     * @return the major version followed by the formatted minor version, no spaces.
     */
    @Override
    public int getAppVersion() {
        // the minor version is taken from the version code, dropping the trailing debug release digits
        // 6 is the sum of the Debug Release and Minor Version Formatted lengths
        final int majorVersionLowerBound = getAppMajorVersion();
        // Example: versionCode 12345678 has length 8. substring(2, 6) gives "3456", dropping the
        // last two digits. With major version 5 the result is 53456. The versionCode needs at
        // least six digits, or the start index is negative and substring throws. With no package
        // info the minor part is "1".
        final int clientVersionCodeLength = mPackageInfo == null ? 1 : Integer.toString(mPackageInfo.versionCode).length();
        final String minorVersionFormatted = mPackageInfo == null ? "1" : Integer.toString(mPackageInfo.versionCode)
                .substring(clientVersionCodeLength - DEBUG_RELEASE_LENGTH - MINOR_VERSION_LENGTH, clientVersionCodeLength - DEBUG_RELEASE_LENGTH);

        final StringBuilder clientVersion = new StringBuilder();
        clientVersion.append(majorVersionLowerBound).append(minorVersionFormatted);

        // The concatenated digits must fit in an int, or parseInt throws NumberFormatException.
        return Integer.parseInt(clientVersion.toString());
    }

    /**
     * @return the major version
     */
    @Override
    public int getAppMajorVersion() {
        return VersionProperties.getInstance().getVersionNumber();
    }

    public VersionProperties getVersionProperties() {
        return VersionProperties.getInstance();
    }

    /**
     * @return Formatted string for additional logging format
     */
    public String getExtraLoggingInfo() {
        return EXTRA_LOGGING_INFO;
    }

    /**
     * @return The screen width bucket
     */
    @Override
    @Nonnull
    public String getScreenWidthBucket() {
        mInitializationLatch.checkInitialized();
        return mScreenWidthBucket;
    }

    /**
     * @return The screen density bucket
     */
    @Override
    @Nonnull
    public String getScreenDensityBucket() {
        mInitializationLatch.checkInitialized();
        return mScreenDensityBucket;
    }

    /**
     * @return {@code true} if compressed texture is supported on the device
     */
    @Override
    public boolean isCompressedTextureSupported() {
        mInitializationLatch.checkInitialized();
        return mCompressedTextureSupported;
    }

    /**
     * @return package name of client application.
     */
    @Nonnull
    public String getTopLevelClient() {
        mInitializationLatch.checkInitialized();
        return mTopLevelClient;
    }

    /**
     * @return true if the client runs on an Amazon device.
     */
    public boolean isAmazonDevice() {
        mInitializationLatch.checkInitialized();
        // Third-party devices are excluded. Only the three Amazon device flags count.
        return isFireTablet() || isFireTv() || isEcho();
    }

    /**
     * @return true if the client runs on a Fire Tablet device.
     */
    public boolean isFireTablet() {
        mInitializationLatch.checkInitialized();
        return mIsFireTablet;
    }

    /**
     * @return true if the client runs on a Fire Tv device.
     */
    public boolean isFireTv() {
        mInitializationLatch.checkInitialized();
        return mIsFireTv;
    }

    /**
     * @param context the context to resolve the resource
     * @return true if the client runs on a Fire Tv device. It is safe to call this before the instance of DeviceProperties has been
     *         initialized.
     */
    public boolean isFireTvSafeBeforeInit(@Nonnull final Context context) {
        // Reads the resource directly instead of the field, so it needs no latch.
        return context.getResources().getBoolean(R.bool.isFireTv);
    }

    /**
     * @return true if the client runs on an Echo device.
     */
    public boolean isEcho() {
        mInitializationLatch.checkInitialized();
        return mIsEcho;
    }

    /**
     * @return true if the client does not run on an Amazon device.
     */
    @Override
    public boolean isThirdParty() {
        mInitializationLatch.checkInitialized();
        return mIsThirdParty;
    }

    /**
     * @return true if the client is a Positano client
     */
    @Override
    public boolean isPositanoClient() {
        mInitializationLatch.checkInitialized();
        return mIsPositanoClient;
    }

    /**
     * @return true if the device has DRM related issues
     */
    public boolean hasDrmIssueOnDevice() {
        // check the device type IDs
        final ImmutableSet<String> drmImpactedDevices = ImmutableSet.of("A1C66CX2XD756O",
                "A1Q7QCGNMXAKYW",
                "A1ZB65LA390I4K",
                "AVU7CPPF2ZRAS");

        // Requires the server-side flag, which defaults to true, and membership of the current
        // device type ID. There is no latch check. A null ID before init is not contained, so this
        // returns false.
        return mDevicePropertiesConfig.getDrmIssuePersists() && drmImpactedDevices.contains(mDeviceTypeId);
    }

    /**
     * Immutable bundle of the values initialize copies. The constructor rejects any null
     * reference.
     */
    public static class InitParams {
        private final Context mContext;
        private final String mScreenWidthBucket;
        private final String mScreenDensityBucket;
        private final boolean mCompressedTextureSupported;
        private final String mTopLevelClient;

        /**
         * Initialize an immutable InitParams object which includes a subset of parameters to set
         * the pre-requisite device properties.
         *
         * @param context the android application context
         * @param screenWidthBucket screen width bucket
         * @param screenDensityBucket screen density bucket
         * @param compressedTextureSupported {@code true} if compressed texture is supported; {@code false} otherwise
         * @param topLevelClient the top level client
         */
        public InitParams (@Nonnull final Context context,
                @Nonnull final String screenWidthBucket,
                @Nonnull final String screenDensityBucket,
                final boolean compressedTextureSupported,
                @Nonnull final String topLevelClient) {
            mContext = Preconditions.checkNotNull(context, "context");
            mScreenWidthBucket = Preconditions.checkNotNull(screenWidthBucket, "screenWidthBucket");
            mScreenDensityBucket = Preconditions.checkNotNull(screenDensityBucket, "screenDensityBucket");
            mCompressedTextureSupported = compressedTextureSupported;
            mTopLevelClient = Preconditions.checkNotNull(topLevelClient, "topLevelClient");
        }

        /**
         * Retrieves the stored {@link Context} instance.
         * @return android app context
         */
        @Nonnull
        public Context getContext() {
            return mContext;
        }

        /**
         * @return The screen width bucket
         */
        @Nonnull
        public String getScreenWidthBucket() {
            return mScreenWidthBucket;
        }

        /**
         * @return The screen density bucket
         */
        @Nonnull
        public String getScreenDensityBucket() {
            return mScreenDensityBucket;
        }

        /**
         * @return {@code true} if compressed texture is supported on the device; {@code false} otherwise
         */
        public boolean isCompressedTextureSupported() {
            return mCompressedTextureSupported;
        }

        /**
         * @return package name of client application.
         */
        @Nonnull
        public String getTopLevelClient() {
            return mTopLevelClient;
        }
    }

    /**
     * Persists the last device type ID, device ID and kids flag so the next initialize can skip
     * MAP.
     */
    private static class DevicePropertiesConfig extends ConfigBase {
        private ConfigurationValue<String> mDeviceTypeId = newStringConfigValue(
                "deviceTypeId", null, ConfigType.INTERNAL);
        private ConfigurationValue<String> mDeviceId = newStringConfigValue(
                "deviceId", null, ConfigType.INTERNAL);
        private ConfigurationValue<Boolean> mIsKidsEditionTablet = newBooleanConfigValue(
                "isKidsEditionTablet", false, ConfigType.INTERNAL);
        /**
         * Defaults to true, so hasDrmIssueOnDevice applies its device list unless the server turns
         * this off.
         */
        private ConfigurationValue<Boolean> mDrmIssuePersists = newBooleanConfigValue(
                "drmIssuePersists", true, ConfigType.SERVER);

        protected DevicePropertiesConfig() {
            super("aiv.DevicePropertiesConfig");
        }

        @Nonnull
        public static DevicePropertiesConfig getInstance() {
            return SingletonHolder.INSTANCE;
        }

        @Nonnull
        public Optional<String> getLastSeenDeviceTypeId() {
            return Optional.fromNullable(mDeviceTypeId.getValue());
        }

        @Nonnull
        public Optional<String> getLastSeenDeviceId() {
            return Optional.fromNullable(mDeviceId.getValue());
        }

        public boolean getLastSeenIsKidsEditionTablet() {
            return mIsKidsEditionTablet.getValue();
        }

        public boolean getDrmIssuePersists() {
            return mDrmIssuePersists.getValue();
        }

        /**
         * All three values are written together so the cache never mixes one device's ID with
         * another's type.
         */
        public void setLastSeenDevicePropertiesInfo(@Nonnull final String deviceTypeId,
                @Nonnull final String deviceId, final boolean isKidsEditionTablet) {
            mDeviceTypeId.updateValue(deviceTypeId);
            mDeviceId.updateValue(deviceId);
            mIsKidsEditionTablet.updateValue(isKidsEditionTablet);
        }

        /**
         * Restoring the defaults (null IDs and false) makes both cached IDs absent, so the next
         * initialize goes to MAP.
         */
        public void clearLastSeenData() {
            mDeviceTypeId.updateValue(mDeviceTypeId.getDefaultValue());
            mDeviceId.updateValue(mDeviceId.getDefaultValue());
            mIsKidsEditionTablet.updateValue(mIsKidsEditionTablet.getDefaultValue());
        }

        private static class SingletonHolder {
            static final DevicePropertiesConfig INSTANCE = new DevicePropertiesConfig();
        }
    }

    /**
     * Counters for refreshDataFromMAP outcomes, one for changed data and one for unchanged data.
     */
    public enum DevicePropertiesMetrics implements EnumeratedCounterMetricTemplate {
        REFRESH_NO_CHANGE(new MetricNameTemplate("DeviceProperties:RefreshFromMAP:NoChange")),
        REFRESH_CHANGE(new MetricNameTemplate("DeviceProperties:RefreshFromMAP:DataChanged"));

        private final MetricNameTemplate mNameTemplate;

        private DevicePropertiesMetrics(@Nonnull final MetricNameTemplate nameTemplate) {
            mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
        }

        @Override
        public ValidatedCounterMetric format(final ImmutableList<MetricParameter> parameters,
                final ImmutableList<ImmutableList<MetricParameter>> counterParameters) {
            // The name comes only from the template and parameters. counterParameters is not used.
            return new ValidatedCounterMetric(mNameTemplate.format(parameters), EnumeratedCounterMetricTemplate.COUNTER_ONLY,
                    MetricComponent.HERO_PLAYBACK);
        }
    }

    static class SingletonHolder {
        /**
         * Volatile, so an instance swapped in by setInstance or resetInstance is visible to other
         * threads calling getInstance.
         */
        private static volatile DeviceProperties sInstance = new DeviceProperties();
    }

}
