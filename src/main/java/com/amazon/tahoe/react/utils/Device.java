/*
 * Reads device and app install properties from the system each time a getter is called; nothing is
 * cached, so the locale and the orientation reflect the settings at the moment of the call. When
 * the version name or the Android id is missing, the getters return "unknown" instead of null.
 */
package com.amazon.tahoe.react.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * Properties of the device and of this app's install on it.
 */
public class Device {
    /**
     * A system feature name, checked with hasSystemFeature.
     */
    private static final String CHROME_OS_FEATURE = "org.chromium.arc.device_management";
    private static final String UNKNOWN = "unknown";
    /** The device type this app reports itself as. */
    private static final String DEVICE_TYPE = "FREETIME_ANDROID";

    private final Context mContext;

    public Device(Context context) {
        mContext = context;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getClientVersion() {
        try {
            // Falls back to "unknown" when versionName is null or the package lookup fails.
            String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            return versionName != null ? versionName : UNKNOWN;
        } catch (PackageManager.NameNotFoundException e) {
            return UNKNOWN;
        }
    }

    public String getDeviceVersion() {
        return Build.MODEL;
    }

    /** The id of this device as this app sees it. */
    public String getDsn() {
        // Reads ANDROID_ID from secure settings; a null result becomes "unknown".
        String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : UNKNOWN;
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    public String getOrientation() {
        // Any orientation other than landscape, including an undefined one, is reported as
        // portrait.
        return mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? "landscape" : "portrait";
    }

    public String getEncryptedDeviceType() {
        return DEVICE_TYPE;
    }

    public boolean isChromeOS() {
        return mContext.getPackageManager().hasSystemFeature(CHROME_OS_FEATURE);
    }
}
