package com.amazon.avod.core;

/**
 * Explains why initialization is failing.
 */
public enum InitializationErrorCode {
    /**
     * The constants declare no explicit values, so ordinal() and compareTo follow declaration
     * order. Inserting or reordering constants changes the ordinal of every later constant.
     * Renaming one breaks any lookup through valueOf or any stored name().
     */
    COULD_NOT_FETCH_MARKETPLACE_FOR_ACCOUNT,

    /**
     * Could not create a request for household data.
     */
    COULD_NOT_FETCH_HOUSEHOLD_DATA,

    /**
     * Failed to create the Android sync account with information from the Customer Management Service.
     */
    COULD_NOT_CREATE_SYNC_ACCOUNT,

    /**
     * Household data from MAP did not match household data for the Android customer identifier
     */
    MAP_HOUSEHOLD_DATA_MISMATCH,

    /**
     * Multiple users found for the current Android customer identifier
     */
    DUPLICATE_USER_FOR_ANDROID_ID,

    /**
     * Multiple users found for the current user
     */
    DUPLICATE_USER,

    /**
     * Failed to update the default Android sync account with information gathered from the
     * Customer Management Service.
     */
    IDENTITY_PERSISTENCE_UPDATE_FAILED,

    /**
     * Retrieval of identity information was interrupted before it completed.
     */
    IDENTITY_RETRIEVAL_INTERRUPTED,
    /**
     * Accounts information is empty and thus we cannot perform any customer operations.
     */
    IDENTITY_UNKNOWN,

    /**
     * The default Android account did not specify a Marketplace id.
     */
    UNKNOWN_MARKETPLACE_FOR_USER,
    /**
     * The default Android account did not specify a User id.
     */
    UNKNOWN_USER_FOR_MARKETPLACE,
    /**
     * The default Android account did not specify a Device id.
     */
    UNKNOWN_DEVICE_ID,
    /**
     * The default Android account did not specify a DeviceType id.
     */
    UNKNOWN_DEVICE_TYPE_ID,

    /**
     * No strategy is supported for the given device type id.  This is likely an issue with the Android
     * account data.
     */
    UNSUPPORTED_DEVICE_TYPE_ID,

    /**
     * There was no package name specified in an intent, thus we cannot start any activities.
     */
    NULL_PACKAGE_NAME,

    /**
     * Download persistence is not readable.
     */
    DOWNLOAD_PERSISTENCE_NOT_READABLE,

    /**
     * A valid cached localization manifest was not found and an attempt to download a manifest failed.
     */
    STRING_OVERRIDES_NOT_CACHED_AND_OFFLINE,

    /**
     * An attempt to download and validate the localization manifest failed.
     */
    STRING_OVERRIDES_FAILED_TO_DOWNLOAD,

    /**
     * The Localization Manager failed to initialize for non-localization specific reasons.
     */
    LOCALIZATION_INIT_FAILED,

    /**
     * The framework was unable to create the directory to hold cached resources for the application.
     */
    COULD_NOT_CREATE_SHARED_STORAGE,

    /**
     * Last constant. Codes added before it shift its ordinal.
     */
    INITIALIZATION_ERROR;
}
