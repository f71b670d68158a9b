/*
 * Holds the settings and stored state for reporting device capabilities, kept as
 * ConfigurationValue entries of a ConfigBase. Server-typed values give the endpoint, an on/off
 * switch and two time-to-live periods. Internal values record the last successful sync and the
 * last error as epoch milliseconds, with -1 meaning never. A persistent value keeps the last
 * uploaded AVAndroidDeviceCapabilities as Java-serialized bytes in Base64 text. A successful sync
 * clears the recorded error time, and one shared instance is reached through getInstance.
 */
package com.amazon.avod.capabilities.dcaps;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.util.Base64;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.URLUtils;
import com.amazon.avod.util.serialization.SerializationException;
import com.amazon.avod.util.serialization.SerializationUtils;
import com.google.common.base.Optional;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * This class contains configuration information used for posting information to Device CAPabilities Server (DCAPS).
 */
public class DCAPSConfig extends ConfigBase {
    /**
     * Path appended to each host URL below.
     */
    public static final String ENDPOINT = "capabilities/register/v2";

    private static final URL DCAPS_PROD_ENDPOINT = URLUtils.createUrlOrThrow("https://prod-host.example/"
            + ENDPOINT);
    private static final URL DCAPS_GAMMA_ENDPOINT = URLUtils.createUrlOrThrow("https://staging-host.example/"
            + ENDPOINT);
    private static final URL DCAPS_BETA_ENDPOINT = URLUtils.createUrlOrThrow("https://test-host.example/"
            + ENDPOINT);

    /**
     * Sentinel stored for both times when nothing is recorded; the getters turn it into absent.
     */
    private static final long LAST_SYNC_TIME_UNSET = -1L;

    private final ConfigurationValue<URL> mDCAPSEndpoint = newUrlConfigValue(
            "DCAPSEndpoint",
            DCAPS_PROD_ENDPOINT,
            ConfigType.SERVER);
    private final ConfigurationValue<Boolean> mIsDCAPSReportingEnabled = newBooleanConfigValue(
            "IsDCAPSReportingEnabled",
            true,
            ConfigType.SERVER);
    /**
     * Default is 7 days, i.e. 604800000 ms.
     */
    private final ConfigurationValue<Long> mDCAPSSyncTTLMillis = newLongConfigValue(
            "DCAPSSyncTTLMillis",
            TimeUnit.DAYS.toMillis(7),
            ConfigType.SERVER);
    /**
     * Default is 1 hour, i.e. 3600000 ms.
     */
    private final ConfigurationValue<Long> mDCAPSErrorTTLMillis = newLongConfigValue(
            "DCAPSErrorTTLMillis",
            TimeUnit.HOURS.toMillis(1),
            ConfigType.SERVER);
    private final ConfigurationValue<Long> mLastDCAPSSyncTimeMillis = newLongConfigValue(
            "LastDCAPSSyncTimeMillis",
            LAST_SYNC_TIME_UNSET,
            ConfigType.INTERNAL);
    private final ConfigurationValue<Long> mLastDCAPSErrorTimeMillis = newLongConfigValue(
            "LastDCAPSErrorTimeMillis",
            LAST_SYNC_TIME_UNSET,
            ConfigType.INTERNAL);
    private final ConfigurationValue<String> mLastDCAPSUpload = newStringConfigValue(
            "LastDCAPSUpload",
            "",
            ConfigType.PERSISTENT);


    // Initialization on demand holder
    private static class SingletonHolder {
        /**
         * The JVM creates INSTANCE when SingletonHolder is first used, on the first getInstance
         * call, and class initialization runs only once even across threads.
         */
        private static final DCAPSConfig INSTANCE = new DCAPSConfig();
    }

    public static DCAPSConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    protected DCAPSConfig() {
        super("DCAPS");
    }

    /**
     * Gets the DCAPS network server endpoint that capability data will be sent to.
     */
    public URL getDCAPSEndpoint() {
        return mDCAPSEndpoint.getValue();
    }

    /**
     * Indicates whether DCAPS reporting is enabled.
     */
    public boolean isDCAPSReportingEnabled() {
        return mIsDCAPSReportingEnabled.getValue();
    }

    /**
     * Returns TTL of DCAPS syncing in millis
     */
    public long getDCAPSSyncTTLMillis() {
        return mDCAPSSyncTTLMillis.getValue();
    }

    /**
     * Returns the last sync time, if one has ever happened
     */
    @Nonnull
    public Optional<Long> getLastDCAPSSyncTimeMillis() {
        final long lastSyncTime = mLastDCAPSSyncTimeMillis.getValue();
        // Example: a stored -1 returns absent, while a stored 5000 returns Optional.of(5000L).
        return lastSyncTime == LAST_SYNC_TIME_UNSET ? Optional.absent() : Optional.of(lastSyncTime);
    }

    /**
     * Updates the last sync time and clears the last error time
     */
    public void updateLastDCAPSSyncTimeMillis() {
        mLastDCAPSSyncTimeMillis.updateValue(System.currentTimeMillis());
        // Clearing the error here means that after a success getLastDCAPSErrorTimeMillis returns
        // absent until a new error is recorded.
        invalidateLastDCAPSErrorTimeMillis();
    }

    /**
     * Clears the last sync time
     */
    public void invalidateLastDCAPSSyncTimeMillis() {
        mLastDCAPSSyncTimeMillis.updateValue(LAST_SYNC_TIME_UNSET);
    }

    /**
     * Get the error TTL in millis
     */
    public long getDCAPSErrorTTLMillis() {
        return mDCAPSErrorTTLMillis.getValue();
    }

    /**
     * Returns the last error time, if one has ever happened
     */
    @Nonnull
    public Optional<Long> getLastDCAPSErrorTimeMillis() {
        final long lastErrorTime = mLastDCAPSErrorTimeMillis.getValue();
        return lastErrorTime == LAST_SYNC_TIME_UNSET ? Optional.absent() : Optional.of(lastErrorTime);
    }

    /**
     * Updates the last error time
     */
    public void updateLastDCAPSErrorTimeMillis() {
        mLastDCAPSErrorTimeMillis.updateValue(System.currentTimeMillis());
    }

    /**
     * Clears the last error time
     */
    public void invalidateLastDCAPSErrorTimeMillis() {
        mLastDCAPSErrorTimeMillis.updateValue(LAST_SYNC_TIME_UNSET);
    }

    /**
     * Returns the last DCAPS upload, if one has ever happened
     */
    @Nonnull
    public Optional<AVAndroidDeviceCapabilities> getLastDCAPSUpload() {
        AVAndroidDeviceCapabilities uploadData = null;

        try {
            // Reverses updateLastDCAPSUpload: Base64 text back to bytes, then Java deserialization
            // back to the capabilities object.
            byte[] binaryRequest = Base64.decode(mLastDCAPSUpload.getValue(), Base64.DEFAULT);
            uploadData = (AVAndroidDeviceCapabilities) SerializationUtils.deserialize(binaryRequest);
        } catch (SerializationException e) {
            // Both failures are logged and fall through with uploadData still null, so the caller
            // gets absent rather than an exception.
            DLog.exceptionf(e, "Error while deserializing DCAPS request");
        } catch (IllegalArgumentException e) {
            DLog.exceptionf(e, "Error while Baes64 decoding DCAPS request");
        }
        return Optional.fromNullable(uploadData);
    }

    /**
     * Updates the last DCAPS object stored
     */
    public void updateLastDCAPSUpload(@Nonnull final AVAndroidDeviceCapabilities capabilities) {
        try {
            // If serialization fails, the exception is logged and the stored upload is left as it
            // was.
            final byte[] binaryRequest = SerializationUtils.serialize(capabilities);
            final String encodedRequest = Base64.encodeToString(binaryRequest, Base64.DEFAULT);
            mLastDCAPSUpload.updateValue(encodedRequest);
        } catch (SerializationException e) {
            DLog.exceptionf(e, "Error while serializing DCAPS request");
        }
    }
}
