/*
 * Builds one device-description media event and adds it to a MediaEventQueue each time produce()
 * is called. The public constructor reads the app's package name and PackageInfo from the Android
 * Context, derives a player version, then hands off to the package-private constructor, which
 * null-checks and stores everything. On the first produce() the nested Builder assembles the event
 * from static Build values, the DeviceIdentity, the package data and VersionProperties, and the
 * result is cached so later calls enqueue the same instance. initialize() and terminate() do
 * nothing, so produce() needs no prior setup.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.amazon.avod.app.VersionProperties;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Request the current device capability
 * information and add it to the Aloysius request
 */
public class AloysiusDeviceReporter implements MediaEventProducer {

    /**
     * Read from android.os.Build once, at class initialization, and fed into the hardware,
     * firmware and operating-system sections of the event.
     */
    private static final String MANUFACTURER = Build.MANUFACTURER;
    private static final String MODEL = Build.MODEL;
    private static final String CHIPSET = Build.BOARD;
    private static final String FIRMWARE_VERSION = Build.FINGERPRINT;
    private static final String OS_VERSION = Build.VERSION.RELEASE;
    /**
     * Player version used when the SDK-version path does not apply and there is no PackageInfo or
     * no versionName.
     */
    private static final String DEFAULT_VERSION_NAME = "1.01.000";
    /**
     * Minor code appended to the major version when PackageInfo is missing; with major 3 the app
     * version becomes 31.
     */
    private static final String DEFAULT_MINOR_VERSION_CODE = "1";
    /**
     * Together with DEBUG_RELEASE_LENGTH this picks the minor code out of the versionCode digits:
     * the last two digits are dropped and the four before them are kept.
     */
    private static final int MINOR_VERSION_LENGTH = 4;
    private static final int DEBUG_RELEASE_LENGTH = 2;

    private final DeviceIdentity mDeviceIdentity;

    private final MediaEventQueue mMediaEventQueue;

    /**
     * Built lazily by getDeviceMediaEvent and reused for every later produce() call; the fields
     * below hold the inputs it is built from.
     */
    private MediaEvent mCachedMediaEvent;
    private String mPlayerName;
    private String mPackageName;
    private PackageInfo mPackageInfo;
    private String mPlayerVersion;

    /**
     * Create a new AloysiusDeviceReporter that will get some device info, then report it.
     * @param producerQueue The {@link MediaEventQueue} to which we will produce our device information
     */
    @Inject
    public AloysiusDeviceReporter(
            @Nonnull final MediaEventQueue producerQueue,
            @Nonnull final DeviceIdentity deviceIdentity,
            @Nonnull final String playerName,
            @Nullable final String mediaSdkVersion,
            @Nonnull final Context context) {
        // PackageInfo is looked up twice with the same package name, once to store and once so
        // getPlayerVersion can fall back to its versionName; a failed lookup yields null in both
        // places, which the delegate constructor accepts.
        this(producerQueue, deviceIdentity, playerName,
            context.getPackageName(), getPackageInfo(context, context.getPackageName()),
            getPlayerVersion(playerName, mediaSdkVersion, getPackageInfo(context, context.getPackageName())));
    }

    /**
     * Takes already-resolved package data; every argument except packageInfo must be non-null, or
     * Preconditions throws NullPointerException and construction fails.
     */
    AloysiusDeviceReporter(@Nonnull final MediaEventQueue producerQueue,
            @Nonnull final DeviceIdentity deviceIdentity,
            @Nonnull final String playerName,
            @Nonnull final String packageName,
            @Nullable final PackageInfo packageInfo,
            @Nonnull final String playerVersion) {
        mMediaEventQueue = Preconditions.checkNotNull(producerQueue, "mediaEventQueue");
        mDeviceIdentity = Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        mPlayerName = Preconditions.checkNotNull(playerName, "playerName");
        mPackageName = Preconditions.checkNotNull(packageName, "packageName");
        mPackageInfo = packageInfo;
        mPlayerVersion = Preconditions.checkNotNull(playerVersion, "playerVersion");
    }

    @Override
    public void initialize() {
        // intentionally blank
    }

    @Override
    public void produce() {
        // Each call enqueues the cached event, so calling produce() twice puts the same instance
        // on the queue twice.
        mMediaEventQueue.add(getDeviceMediaEvent());
    }

    @Override
    public void terminate() {
        // intentionally blank
    }

    /**
     * Values are captured on the first call, so a later change in VersionProperties or
     * DeviceIdentity is not reflected in events produced afterwards.
     */
    private MediaEvent getDeviceMediaEvent() {
        if (mCachedMediaEvent == null) {
            mCachedMediaEvent = createMediaEvent();
        }

        return mCachedMediaEvent;
    }

    /**
     * Construct the object that we will use to contain the
     * information we retrieve from the device capability checks
     */
    private MediaEvent createMediaEvent() {
        // Every section is set before build(); Software's constructor null-checks application and
        // player, so dropping either call makes build() throw.
        final DeviceMediaEvent.Builder deviceMediaEventBuilder = new DeviceMediaEvent.Builder();

        // The device type id serves as the class type id, which Hardware requires to be non-null,
        // as it does MANUFACTURER.
        deviceMediaEventBuilder.hardware(MANUFACTURER, MODEL, CHIPSET, mDeviceIdentity.getDeviceTypeId());
        deviceMediaEventBuilder.firmware(FIRMWARE_VERSION);
        deviceMediaEventBuilder.operatingSystem("Android", OS_VERSION);
        // The int app version is sent as its decimal string, e.g. 34567 becomes "34567".
        deviceMediaEventBuilder.application(mPackageName, String.valueOf(getAppVersion()));
        deviceMediaEventBuilder.player(mPlayerName, mPlayerVersion);
        // The device id becomes the software attribution tag, which may be null.
        deviceMediaEventBuilder.attributeTag(mDeviceIdentity.getDeviceId());

        return deviceMediaEventBuilder.build();
    }

    /**
     * For the player named "Android Player SDK" only the major version is used. Otherwise the
     * major number and the minor code are joined as text and parsed: major 3 with minor "4567"
     * gives "34567" and so 34567. If the joined digits exceed the int range, parseInt throws
     * NumberFormatException.
     */
    private int getAppVersion() {
        if ("Android Player SDK".equals(mPlayerName)) {
            return getAppMajorVersion();
        } else {
            return Integer.parseInt(getAppMajorVersion() + getMinorAppVersionCode());
        }
    }

    /**
     * Takes four digits from versionCode after dropping its last two. For 123456789 the string has
     * length 9, which is at least 6, so substring(3, 7) yields "4567". Shorter codes are returned
     * whole, so 12345 gives "12345".
     */
    private String getMinorAppVersionCode() {
        if (mPackageInfo == null) {
            return DEFAULT_MINOR_VERSION_CODE;
        } else {
            final String versionCode = Integer.toString(mPackageInfo.versionCode);
            if (versionCode.length() < MINOR_VERSION_LENGTH + DEBUG_RELEASE_LENGTH) {
                return versionCode;
            } else {
                return versionCode.substring(
                        versionCode.length() - MINOR_VERSION_LENGTH - DEBUG_RELEASE_LENGTH,
                        versionCode.length() - DEBUG_RELEASE_LENGTH);
            }
        }
    }

    /**
     * The major version comes from the VersionProperties singleton and does not depend on
     * PackageInfo.
     */
    private int getAppMajorVersion() {
        return VersionProperties.getInstance().getVersionNumber();
    }

    /** The top level object holding all our device specific attributes */
    static class DeviceMediaEvent implements MediaEvent {
        private final Hardware mHardware;
        private final Software mSoftware;

        /**
         * Hardware is taken as is and stays null if hardware() was never called; the software
         * parts are bundled into a new Software, whose constructor enforces application and
         * player.
         */
        private DeviceMediaEvent(@Nonnull final Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            mHardware = builder.mHardware;
            mSoftware = new Software(builder.mFirmware,
                    builder.mOperatingSystem,
                    builder.mApplication,
                    builder.mPlayer,
                    builder.mAttributeTag);
        }

        @Nonnull
        public Hardware getHardware() {
            return mHardware;
        }

        @Nonnull
        public Software getSoftware() {
            return mSoftware;
        }

        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Device;
        }

        /** Hardware specific attributes */
        public static class Hardware {
            private final String mManufacturer;
            private final String mModelName;
            private final String mChipset;
            /**
             * Filled from DeviceIdentity.getDeviceTypeId() by the reporter.
             */
            private final String mClassTypeId;

            private Hardware(@Nonnull final String manufacturer,
                    @Nullable final String modelName,
                    @Nullable final String chipset,
                    @Nonnull final String classTypeId) {
                mManufacturer = Preconditions.checkNotNull(manufacturer, "manufacturer");
                mModelName = modelName;
                mChipset = chipset;
                mClassTypeId = Preconditions.checkNotNull(classTypeId, "classTypeId");
            }

            @Nonnull
            public String getManufacturer() {
                return mManufacturer;
            }

            @Nullable
            public String getModelName() {
                return mModelName;
            }

            @Nullable
            public String getChipset() {
                return mChipset;
            }

            @Nonnull
            public String getClassTypeId() {
                return mClassTypeId;
            }
        }

        /** Software specific attributes */
        static class Software {
            private final Firmware mFirmware;
            private final SoftwareInfo mOperatingSystem;
            private final SoftwareInfo mApplication;
            private final SoftwareInfo mPlayer;
            private final String mAttributionTag;

            private Software(@Nonnull final Firmware firmware,
                    @Nonnull final SoftwareInfo operatingSystem,
                    @Nonnull final SoftwareInfo application,
                    @Nonnull final SoftwareInfo player,
                    @Nullable final String attributionTag) {
                mFirmware = firmware;
                mOperatingSystem = operatingSystem;
                mApplication = Preconditions.checkNotNull(application, "application");
                mPlayer = Preconditions.checkNotNull(player, "player");
                mAttributionTag = attributionTag;
            }

            @Nullable
            public Firmware getFirmware() {
                return mFirmware;
            }

            @Nullable
            public SoftwareInfo getOperatingSystem() {
                return mOperatingSystem;
            }

            @Nonnull
            public SoftwareInfo getApplication() {
                return mApplication;
            }

            @Nonnull
            public SoftwareInfo getPlayer() {
                return mPlayer;
            }

            @Nullable
            public String getAttributionTag() {
                return mAttributionTag;
            }

            /** Firmware version */
            static class Firmware {
                private final String mVersion;

                private Firmware(@Nonnull final String version) {
                    mVersion = Preconditions.checkNotNull(version, "version");
                }

                @Nonnull
                public String getVersion() {
                    return mVersion;
                }
            }

            /** Represents a software dependency with its version */
            static class SoftwareInfo {
                private final String mName;
                private final String mVersion;

                private SoftwareInfo(@Nonnull final String name, @Nonnull final String version) {
                    mName = Preconditions.checkNotNull(name, "name");
                    mVersion = Preconditions.checkNotNull(version, "version");
                }

                @Nonnull
                public String getName() {
                    return mName;
                }

                @Nonnull
                public String getVersion() {
                    return mVersion;
                }
            }
        }

        /** Builds device information to be delivered with Aloysius data */
        private static class Builder {
            private Hardware mHardware;
            private Software.Firmware mFirmware;
            private Software.SoftwareInfo mOperatingSystem;
            private Software.SoftwareInfo mApplication;
            private Software.SoftwareInfo mPlayer;
            private String mAttributeTag;

            /**
             * Each setter replaces any earlier value and returns the builder for chaining; the
             * value objects' constructors apply the null checks, so a bad argument fails here
             * rather than in build().
             */
            public Builder hardware(@Nonnull final String manufacturer,
                    @Nonnull final String modelName,
                    @Nonnull final String chipset,
                    @Nonnull final String classTypeId) {
                mHardware = new Hardware(manufacturer, modelName, chipset, classTypeId);
                return this;
            }

            public Builder firmware(@Nonnull final String version) {
                mFirmware = new Software.Firmware(version);
                return this;
            }

            public Builder operatingSystem(@Nonnull final String name, @Nonnull final String version) {
                mOperatingSystem = new Software.SoftwareInfo(name, version);
                return this;
            }

            public Builder application(@Nonnull final String name, @Nonnull final String version) {
                mApplication = new Software.SoftwareInfo(name, version);
                return this;
            }

            public Builder player(@Nonnull final String name, @Nonnull final String version) {
                mPlayer = new Software.SoftwareInfo(name, version);
                return this;
            }

            public Builder attributeTag(@Nullable final String attributeTag) {
                mAttributeTag = attributeTag;
                return this;
            }

            /**
             * Can be called more than once; each call makes a new DeviceMediaEvent that shares the
             * same Hardware and value objects.
             */
            public MediaEvent build() {
                return new DeviceMediaEvent(this);
            }
        }
    }

    @Nullable
    private static PackageInfo getPackageInfo(@Nonnull final Context context, @Nonnull final String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getPackageInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            DLog.warnf("Couldn't read package version");
            return null;
        }
    }

    /**
     * Returns mediaSdkVersion only when the player is "Android Player SDK" and a version was
     * given; otherwise returns the package versionName, or DEFAULT_VERSION_NAME when the
     * PackageInfo or its versionName is null.
     */
    private static String getPlayerVersion(@Nonnull final String playerName, @Nullable final String mediaSdkVersion, @Nullable final PackageInfo packageInfo) {
        if ("Android Player SDK".equals(playerName) && mediaSdkVersion != null) {
            return mediaSdkVersion;
        } else {
            return (packageInfo == null || packageInfo.versionName == null) ? DEFAULT_VERSION_NAME : packageInfo.versionName;
        }
    }
}
