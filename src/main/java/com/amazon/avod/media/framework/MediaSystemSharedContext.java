/*
 * Holds the application context, device identity, device configuration and a four-thread scheduled
 * executor that media components share. The accessors for these four throw IllegalStateException
 * until initialize has run, and initialize itself throws if it is called a second time. initialize
 * stores the context and identity, then hands the context to the device configuration. Two queries
 * use the stored context: one lists the displays as a JSON string, and one reports the dBm signal
 * strength of the registered cell, falling back to -1.
 */
package com.amazon.avod.media.framework;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;
import android.view.Display;

import com.amazon.avod.media.MediaApi;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds shared context that is needed throughout the different portions of the system.
 *
 */
@MediaApi
@Singleton
public class MediaSystemSharedContext {
    /**
     * Created in the constructor before initialize; it only receives the application context
     * later, inside initialize.
     */
    private final DeviceConfiguration mDeviceConfig;
    private final ScheduledExecutorService mSharedExecutor;

    /**
     * Null until initialize runs; its null check serves as the "initialized" test for most getters
     * and as the guard against a second initialize.
     */
    private Context mAppContext;
    private DeviceIdentity mDeviceIdentity;

    /**
     * The context for media system subcomponents of the video player SDK outside the media pipeline.
     */
    @Inject
    public MediaSystemSharedContext() {
        // Four fixed threads traced at DEBUG level; both executor getters return this same
        // instance.
        this(new DeviceConfiguration(),
                ScheduledExecutorBuilder.newBuilderFor(MediaSystemSharedContext.class)
                        .withFixedThreadPoolSize(4)
                        .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                        .build());
    }

    @VisibleForTesting
    MediaSystemSharedContext(final DeviceConfiguration deviceConfig,
                             final ScheduledExecutorService sharedExecutor) {
        // The values supplied for testing are stored without null checks.
        mDeviceConfig = deviceConfig;
        mSharedExecutor = sharedExecutor;
    }

    public Context getAppContext() {
        Preconditions.checkState(mAppContext != null, "Cannot get Context until initialize() completes.");
        return mAppContext;
    }

    public DeviceIdentity getDeviceIdentity() {
        Preconditions.checkState(mDeviceIdentity != null, "Cannot get DeviceIdentity until initialize() completes.");
        return mDeviceIdentity;
    }

    public ExecutorService getExecutorService() {
        // The executor exists from construction, yet access is gated on mAppContext, so it stays
        // unavailable until initialize runs.
        Preconditions.checkState(mAppContext != null, "Cannot get ExecutorService until initialize() completes.");
        return mSharedExecutor;
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        Preconditions.checkState(mAppContext != null, "Cannot get ExecutorService until initialize() completes.");
        return mSharedExecutor;
    }

    public DeviceConfiguration getDeviceConfiguration() {
        Preconditions.checkState(mAppContext != null, "Cannot get DeviceConfiguration until initialize() completes.");
        return mDeviceConfig;
    }

    public void initialize(@Nonnull final Context context,
                                      @Nonnull final DeviceIdentity deviceIdentity) {
        // Because mAppContext is set just below, any second call fails here with
        // IllegalStateException.
        Preconditions.checkState(mAppContext == null, "Initialize should only be called once.");
        // Fields are assigned in order, so a null deviceIdentity throws after mAppContext is
        // already set, and a later initialize call then fails the check above.
        mAppContext = Preconditions.checkNotNull(context);
        mDeviceIdentity = Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        // The device configuration receives the context only after both fields here are stored.
        mDeviceConfig.intialize(mAppContext);
    }

    /**
     * Get information about all available displays.
     *
     * @return A JSON string containing information about available displays.
     */
    @Nonnull
    public String getDisplayInfo() {
        Preconditions.checkState(mAppContext != null, "Cannot call getDisplayInfo() until initialize() completes.");

        // On API levels below 17 nothing is added, so callers get "[]".
        final JSONArray displayInfoArray = new JSONArray();
        // Display api only available with API 17+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final DisplayManager displayManager = (DisplayManager) mAppContext.getSystemService(Context.DISPLAY_SERVICE);
            // Each display adds one object with its id, name, flags, refresh rate and validity.
            final Display[] displays = displayManager.getDisplays();
            try {
                for (final Display display : displays) {
                    final JSONObject displayJSON = new JSONObject();
                    displayJSON.put("id", display.getDisplayId());
                    displayJSON.put("name", display.getName());
                    displayJSON.put("flags", display.getFlags());
                    displayJSON.put("refreshRate", display.getRefreshRate());
                    displayJSON.put("isValid", display.isValid());
                    displayInfoArray.put(displayJSON);
                }
            } catch (final JSONException e) {
                // A JSONException ends the loop and is only logged; displays added before it stay
                // in the returned string.
                DLog.warnf("Unable to format JSON array at MediaSystemSharedContext.getDisplayInfo()");
            }
        }

        return displayInfoArray.toString();
    }

    private boolean hasLocationPermissions() {
        // Only the coarse location permission is checked, for either the calling process or this
        // app.
        return mAppContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return Returns the signal strength of the cell info device is currently connected to
     */
    public int getCellSignalStrength() {
        //getAllCellInfo requires API 17 and permissions are granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1  && hasLocationPermissions()) {
            try {
                // When no telephony manager is returned, the method falls through to -1.
                final TelephonyManager telephonyManager = (TelephonyManager) mAppContext.getSystemService(mAppContext.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // getAllCellInfo may return null, which also leads to -1.
                    final List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
                    if (cellInfoList != null) {
                        //find which cell the device is connected to
                        for (int i = 0; i < cellInfoList.size(); i++) {
                            final CellInfo cellInfo = cellInfoList.get(i);
                            // The first registered cell of CDMA, GSM or LTE type decides the
                            // result; registered cells of other types are skipped and the scan
                            // goes on.
                            if (cellInfo.isRegistered()) {
                                if (cellInfo instanceof CellInfoCdma) {
                                    return ((CellInfoCdma) cellInfo).getCellSignalStrength().getDbm();
                                } else if (cellInfo instanceof CellInfoGsm) {
                                    return ((CellInfoGsm) cellInfo).getCellSignalStrength().getDbm();
                                } else if (cellInfo instanceof CellInfoLte) {
                                    return ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm();
                                }
                            }
                        }
                    }
                }
            } catch (final SecurityException e) {
                // A SecurityException is passed to failWeakly, and the method then falls through
                // to -1.
                Preconditions2.failWeakly("Attempted to get location permission but we hit a security exception: %s", e);
            }
        }
        // Returned when the API level is below 17, the permission is missing, there is no manager
        // or cell list, no registered cell matches, or a SecurityException occurred.
        return -1;
    }
}
