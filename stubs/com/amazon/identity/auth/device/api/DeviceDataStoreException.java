// Stand-in for the sign-in library's DeviceDataStoreException: a device data store key with no value.
package com.amazon.identity.auth.device.api;

public class DeviceDataStoreException extends Exception {
    public DeviceDataStoreException(String message) {
        super(message);
    }
}
