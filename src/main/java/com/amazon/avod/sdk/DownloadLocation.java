package com.amazon.avod.sdk;

/**
 * Where a download is stored on the device.
 */
public enum DownloadLocation {
    INTERNAL(ParameterKeys.SdkDownloadParameters.LOCATION_INTERNAL),
    SDCARD(ParameterKeys.SdkDownloadParameters.LOCATION_SDCARD),
    UNKNOWN(ParameterKeys.SdkDownloadParameters.LOCATION_UNKNOWN);

    private final String mSdkLocation;

    DownloadLocation(final String sdkLocation) {
        mSdkLocation = sdkLocation;
    }

    /**
     * @return the string sent over the service for this location
     */
    public String getSdkLocation() {
        return mSdkLocation;
    }

    /**
     * @return the location for the service's string; UNKNOWN for a null or unknown string
     */
    public static DownloadLocation fromSdkLocation(final String sdkLocation) {
        for (final DownloadLocation location : values()) {
            if (location.mSdkLocation.equals(sdkLocation)) {
                return location;
            }
        }
        return UNKNOWN;
    }
}
