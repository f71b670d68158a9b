package com.amazon.avod.media.error;

/**
 * Every constant here is built with 0, so these errors are told apart only by name.
 */
public enum StandardErrorCode implements MediaErrorCode {
    // Generic errors
    @Deprecated
    UNKNOWN_ERROR(0),
    
    // Origination of error indicated in its type name
    AD_ERROR(0),
    PLAYBACK_RENDERER_ERROR(0),
    CONTENT_ERROR(0),
    SAMPLE_ERROR(0),
    MANIFEST_ERROR(0),
    NATIVE_PLAYBACK_ERROR(0),
    
    DOWNLOAD_UNKNOWN_ERROR(0),
    DATA_CONNECTION_UNAVAILABLE(0),
    NOT_ENTITLED(0),
    ANDROID_MEDIAPLAYER_ERROR(0),
    IMAGE_VIDEO_PLAYER_ERROR(0),
    
    // Errors thrown by our underlying (disk, network, etc IO systems)
    NETWORK_ERROR(0),
    CDN_ERROR(0),
    DISK_IO_ERROR(0),
    OVERLAPPING_FRAGMENT(0),
    LOW_MEMORY_ERROR(0),
    MEMORY_ACCESS_ERROR(0),
    DISK_FULL(0),
    FILE_MISSING(0),
    DECRYPTION_FAILURE(0),
    DECRYPTION_FAILURE_MISSING_KEY(0),
    DECRYPTION_FAILURE_EXPIRED_KEY(0),    
    MEDIA_EJECTED(0),
    DEVICE_REBOOT_REQUIRED(0),

    /**
     * Error triggered due to player not finding sufficient buffered content to play.
     */
    STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT(0),
    
    /**
     * Error triggered when download playback is restricted to the buffered content.
     */
    DOWNLOAD_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT(0);

    private final int mNumber;

    /**
     * The number is fixed at declaration. Keeping it 0 for every constant keeps getNumber uniform
     * for this enum.
     */
    StandardErrorCode(final int number) {
        mNumber = number;
    }

    @Override
    public String getName() {
        return this.name();
    }

    /** This value is only used to display the value.
     * Numbers are not used to identify Standard Errors so we want them all to have 0
     */
    @Override
    public int getNumber() {
        return mNumber;
    }
    
    @Override
    public String toReportableString() {
        // The constant name, identical to getName.
        return this.name();
    }
}
