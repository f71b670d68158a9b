// Stand-in for the sign-in library's DeviceDataStore: facts the device keeps about itself. This host
// only knows its serial number (the Android id); any other key has no value.
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.provider.Settings;

public class DeviceDataStore {
    private static final String DEVICE_SERIAL_NUMBER = "Device Serial Number";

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
                : null;
        if (value == null) {
            throw new DeviceDataStoreException("No value for " + key);
        }
        return value;
    }
}
