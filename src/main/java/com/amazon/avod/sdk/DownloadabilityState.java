package com.amazon.avod.sdk;

/**
 * Downloadability state for purchased media
 */
public enum DownloadabilityState {

    /** The title can be downloaded */
    CAN_DOWNLOAD("CAN_DOWNLOAD"),

    /** The title is owned but there are no download rights for it */
    OWNED_NO_RIGHTS("OWNED_NO_RIGHTS"),

    /** Error case default state */
    CANNOT_DOWNLOAD("CANNOT_DOWNLOAD");

    /** String value */
    private final String mDownloadabilityState;

    private DownloadabilityState(final String downloadabilityState) {
        // Guards the string that fromString compares against, so lookups never compare a null
        // field.
        if (downloadabilityState == null) {
            throw new NullPointerException("downloadabilityState");
        }

        mDownloadabilityState = downloadabilityState;
    }

    String getDownloadabilityState() {
        return mDownloadabilityState;
    }

    /**
     * Never returns null. A null or unmatched value, including a change in case, maps to
     * CANNOT_DOWNLOAD.
     */
    static DownloadabilityState fromString(final String value) {
        for (final DownloadabilityState downloadabilityState : DownloadabilityState.values()) {
            if (downloadabilityState.getDownloadabilityState().equals(value)) {
                return downloadabilityState;
            }
        }
        return CANNOT_DOWNLOAD;
    }
}
