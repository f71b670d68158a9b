// Stand-in for the sign-in library's DeviceDataKeys: names of DeviceDataStore entries.
package com.amazon.identity.auth.device.api;

public final class DeviceDataKeys {
    private DeviceDataKeys() {
    }

    /** The key of the device type an app package is registered under. */
    public static String getDeviceTypeKeyForPackage(String packageName) {
        return "DeviceType." + packageName;
    }
}
