package com.amazon.avod.playback.core;

/**
 * Error codes for initialization failures.
 */
public enum InitializationErrorCode {
    // Fetch account data errors
    COULD_NOT_FETCH_MARKETPLACE_FOR_ACCOUNT,
    /**
     * Declaration order fixes each constant's ordinal(), so inserting or reordering codes shifts
     * the ordinal of every code after it.
     */
    COULD_NOT_FETCH_HOUSEHOLD_DATA,
    COULD_NOT_CREATE_SYNC_ACCOUNT,
    
    // Household data mismatch error
    MAP_HOUSEHOLD_DATA_MISMATCH,
    
    // Errors around single user
    DUPLICATE_USER_FOR_ANDROID_ID,
    DUPLICATE_USER,
    IDENTITY_PERSISTENCE_UPDATE_FAILED,
    IDENTITY_RETRIEVAL_INTERRUPTED,
    IDENTITY_UNKNOWN,
    UNKNOWN_MARKETPLACE_FOR_USER,
    UNKNOWN_USER_FOR_MARKETPLACE,
    
    // Errors retrieving info about device
    UNKNOWN_DEVICE_ID,
    UNKNOWN_DEVICE_TYPE_ID,
    UNSUPPORTED_DEVICE_TYPE_ID,
    NULL_PACKAGE_NAME,
    
    /**
     * Stands alone between the device and localization groups.
     */
    DOWNLOAD_PERSISTENCE_NOT_READABLE,

    // Localization errors
    STRING_OVERRIDES_NOT_CACHED_AND_OFFLINE,
    STRING_OVERRIDES_FAILED_TO_DOWNLOAD,
    LOCALIZATION_INIT_FAILED,
    
    // Generic error when a more specific code doesn't apply
    INITIALIZATION_ERROR
}
