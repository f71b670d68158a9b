package com.amazon.avod.playback.capability;

/**
 * Who this device and app are, as the playback services are told.
 */
public interface DeviceIdentity {
    void waitOnInitialized();

    boolean isInitialized();

    String getDeviceId();

    String getDeviceTypeId();

    boolean isKidsEditionDevice();

    String getATVClientVersion();

    String getAppPackageName();

    int getAppVersion();

    int getAppMajorVersion();

    String getScreenWidthBucket();

    String getScreenDensityBucket();

    boolean isCompressedTextureSupported();

    boolean isThirdParty();

    boolean isPositanoClient();
}
