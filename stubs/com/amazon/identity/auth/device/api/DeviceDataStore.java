// Stand-in for the sign-in library's DeviceDataStore: facts the device keeps about itself. This host
// knows its serial number (the Android id) and the device type app packages are registered under
// (a third-party Android device's, as the video SDK is configured); any other key has no value.
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.provider.Settings;

public class DeviceDataStore {
    private static final String DEVICE_SERIAL_NUMBER = "Device Serial Number";
    private static final String DEVICE_TYPE = "DeviceType";
    private static final String THIRD_PARTY_ANDROID_DEVICE_TYPE = "A1MPSLFC7L5AFK";

    private final Context mContext;

    private DeviceDataStore(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static DeviceDataStore getInstance(Context context) {
        return new DeviceDataStore(context);
    }

    public String getValue(String key) throws DeviceDataStoreException {
        String value = DEVICE_SERIAL_NUMBER.equals(key)
                ? Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID)
                : key.startsWith(DEVICE_TYPE) ? THIRD_PARTY_ANDROID_DEVICE_TYPE : null;
        if (value == null) {
            throw new DeviceDataStoreException("No value for " + key);
        }
        return value;
    }
}
