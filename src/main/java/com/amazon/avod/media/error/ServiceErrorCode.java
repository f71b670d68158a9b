package com.amazon.avod.media.error;

/**
 * Errors related to communication between the media framework and backend PV services
 */
public enum ServiceErrorCode implements MediaErrorCode {
    /**
     * A 0 here means no specific numeric code; the constant name identifies the error.
     */
    SERVICE_ERROR(0),
    URL_ERROR(0),
    
    /** 
     * Errors related to a download not being owned.
     */
    DOWNLOAD_NOT_OWNED(0), 
    /**
     * These numbers overlap DrmErrorCode, where 4091 also marks rental license expiry. Compare the
     * enum type as well as the number.
     */
    DOWNLOAD_NOT_OWNED_RENTAL(4091),
    DOWNLOAD_NOT_OWNED_PURCHASE(4092),
    DOWNLOAD_NOT_OWNED_NON_TVOD(4090),

    /**
     * Errors related to download rights not being available. We receive this message either instead of the streaming rights, or alongside them. 
     * We expect download rights in the same way that we expect streaming ones
     */
    NO_AVAILABLE_DOWNLOAD_RIGHTS(0),
    /**
     * This error occurs when we receive no download rights when we expect to be able to download an episode that is covered by the users rental.
     */
    NO_AVAILABLE_DOWNLOAD_RIGHTS_RENTAL(7212),
    NO_AVAILABLE_DOWNLOAD_RIGHTS_PRIME(7224),
    /**
     * This error occurs when we receive no download rights when we expect to be able to download a video that the user has purchased.
     */
    NO_AVAILABLE_DOWNLOAD_RIGHTS_PURCHASE(7213),
    /**
     * This error occurs when we receive no download rights when we expect to obtain them via a PLB subscription the user has.
     */
    NO_AVAILABLE_DOWNLOAD_RIGHTS_SUBSCRIPTION(7214),

    NO_AVAILABLE_ONLINE_STREAMS(0),
    INVALID_GEO_IP(4602),
    TEMPORARILY_UNAVAILABLE(0),
    CONCURRENCY_OFFLINE_ERROR(0),
    HTTP_PROXY_ERROR(0),
    GAME_BLACKOUT(0);

    private final int mNumber;

    ServiceErrorCode(final int number) {
        mNumber = number;
    }

    @Override
    public String getName() {
        // Returns the constant name, so renaming a constant changes the reported identifier.
        return this.name();
    }

    @Override
    public int getNumber() {
        return mNumber;
    }
    
    @Override
    public String toReportableString() {
        // Same as getName: the constant name.
        return this.name();
    }
}
