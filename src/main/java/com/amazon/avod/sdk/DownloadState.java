package com.amazon.avod.sdk;

/**
 * The state of a download as surfaced by the download service (see
 * {@link ParameterKeys.SdkDownloadState}).
 */
public enum DownloadState {
    QUEUED(ParameterKeys.SdkDownloadState.QUEUED),
    DOWNLOADING(ParameterKeys.SdkDownloadState.DOWNLOADING),
    DOWNLOADED(ParameterKeys.SdkDownloadState.DOWNLOADED),
    TRANSIENT_ERROR(ParameterKeys.SdkDownloadState.TRANSIENT_ERROR),
    PERMANENT_ERROR(ParameterKeys.SdkDownloadState.PERMANENT_ERROR),
    DELETING(ParameterKeys.SdkDownloadState.DELETING),
    DELETED(ParameterKeys.SdkDownloadState.DELETED),
    UNKNOWN(ParameterKeys.SdkDownloadState.UNKNOWN),
    READ_ONLY(ParameterKeys.SdkDownloadState.READ_ONLY),
    UNAVAILABLE(ParameterKeys.SdkDownloadState.UNAVAILABLE);

    private final String mSdkState;

    DownloadState(final String sdkState) {
        mSdkState = sdkState;
    }

    /**
     * @return the string sent over the service for this state
     */
    public String getSdkState() {
        return mSdkState;
    }

    /**
     * @return the state for the service's string, or null for a null or unknown string
     */
    static DownloadState fromSdkState(final String sdkState) {
        for (final DownloadState state : values()) {
            if (state.mSdkState.equals(sdkState)) {
                return state;
            }
        }
        return null;
    }
}
