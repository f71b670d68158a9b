/*
 * Gathers device, build, network and account data from Android and the injected managers and
 * writes it into a MetricsBuilder for each QoS event. Build fields are read once into static
 * constants when the class loads. Network state, the attribution tag and screen size are queried
 * again on every buildCommonMetrics call. The client version is looked up from the package manager
 * on first use and then cached. getApplicationSessionId blocks until the session manager is
 * initialized.
 */
package com.amazon.avod.qos.model.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.purchase.AssociateTagManager;
import com.amazon.avod.purchase.AssociateTagRequestSource;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.session.SessionManager;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Common data on the application, device and account.
 */
public class QosCommonMetricsContext {
    /**
     * Default version name for ATV.
     */
    private static final String DEFAULT_VERSION_NAME = "1.01.000";

    /**
     * These Build values are captured once at class load, so every event built by any instance
     * reports the same device fields.
     */
    private static final String MANUFACTURER = Build.MANUFACTURER;
    private static final String MODEL = Build.MODEL;
    private static final String OS_VERSION = Build.VERSION.RELEASE;
    private static final String FIRMWARE = Build.FINGERPRINT;
    private static final String CHIPSET = Build.BOARD;
    private static final String[] BUILD_EXTRA_PROPERTIES =
            { Build.BOOTLOADER, Build.CPU_ABI, Build.CPU_ABI2, Build.FINGERPRINT,
              Build.HARDWARE, Build.HOST, Build.RADIO };
    /**
     * skipNulls drops any null Build entry instead of writing the text "null", so the result holds
     * only the non-null properties joined by comma and space.
     */
    private static final String EXTRA_LOGGING_INFO = Joiner.on(", ").skipNulls().join(BUILD_EXTRA_PROPERTIES);

    private final Context mContext;
    private final DeviceConfiguration mDeviceConfiguration;
    private final DeviceIdentity mDeviceIdentity;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final SessionManager mSessionManager;
    /**
     * Lazily filled by getATVClientVersion. It stays null until a lookup returns a version name or
     * fails with NameNotFoundException.
     */
    private String mATVClientVersion;

    public QosCommonMetricsContext(@Nonnull final Context appContext,
            @Nonnull final DeviceConfiguration deviceConfiguration,
            @Nonnull final DeviceIdentity deviceIdentity,
            @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final SessionManager sessionManager) {
        // Each dependency is checked here, so a null argument fails at construction with its name
        // in the exception rather than later while building an event.
        mContext = Preconditions.checkNotNull(appContext, "appContext");
        mDeviceConfiguration = Preconditions.checkNotNull(deviceConfiguration, "deviceConfiguration");
        mDeviceIdentity = Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mSessionManager = Preconditions.checkNotNull(sessionManager, "sessionManager");
    }

    /**
     * The sessionId for the current application usage, as provided by the {@link SessionManager}.
     *
     * @return The sessionId if the session was able to acquire it.  Otherwise, returns null.
     */
    @Nullable
    public String getApplicationSessionId() {
        // Block until the session manager is initialized.
        mSessionManager.waitOnInitialized();
        // Can still be null if the session manager could not get an ID.
        return mSessionManager.getSessionId();
    }

    /**
     * Retrieves a string containing extra information about the device.
     *
     * @return The non-null extra build properties, comma-separated.
     */
    @Nullable
    public String getAdditionalDeviceProperties() {
        return EXTRA_LOGGING_INFO;
    }

    /**
     * Applies system-wide metrics to the passed in event
     *
     * @param event A non-null {@link MetricsBuilder}
     */
    public void buildCommonMetrics(@Nonnull final MetricsBuilder event) {
        // Network and attribution values are read at call time, so clientMode reflects the
        // connection when the event is built. An absent associate tag becomes an empty string. The
        // OS string has no separator, so release "9" gives "Android9".
        event
            .chipset(CHIPSET)
            .clientVersion(getATVClientVersion())
            .firmwareVersion(FIRMWARE)
            .manufacturer(MANUFACTURER)
            .modelName(MODEL)
            .operatingSystem("Android" + OS_VERSION)
            .sourceSystem(mDeviceIdentity.getDeviceTypeId())
            .attributionTag(
                    AssociateTagManager.getInstance().getAssociateTag(AssociateTagRequestSource.QOS).or(""))
            .clientMode(mNetworkConnectionManager.hasDataConnection() ? "online" : "offline")
            .signalStrength(mNetworkConnectionManager.getSignalStrength())
            .connectionType(mNetworkConnectionManager.getConnectionType())
            .screenResolutionHeight(mDeviceConfiguration.getScreenHeight())
            .screenResolutionWidth(mDeviceConfiguration.getScreenWidth());
    }

    private String getATVClientVersion() {
        // Only a non-null result is cached. If the package name or versionName is null, nothing is
        // stored, null is returned, and the next call tries the lookup again.
        if (mATVClientVersion == null) {
            try {
                final String packageName = mContext.getPackageName();
                if (packageName != null) {
                    final PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);

                    if (packageInfo != null && packageInfo.versionName != null) {
                        mATVClientVersion = packageInfo.versionName;
                    }
                }
            } catch (final PackageManager.NameNotFoundException e) {
                DLog.warnf("Couldn't read package version, returning default version name");
                // The default is cached here, so after one NameNotFoundException later calls skip
                // the package manager entirely.
                mATVClientVersion = DEFAULT_VERSION_NAME;
            }
        }

        return mATVClientVersion;
    }
}
