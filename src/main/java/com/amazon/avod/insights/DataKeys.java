/*
 * Holds only public static final String constants, grouped by topic: names of data blocks, the
 * keys that go into them, and one format pattern. The class has no methods and no state, so every
 * use is a direct read of a constant. The string values are the names that other code writes, so
 * changing a value changes the key it produces, while renaming a constant does not. Several groups
 * use short, generic values, so a value on its own does not show which group it belongs to.
 */
package com.amazon.avod.insights;

/**
 * Used by Insights requests.
 *
 * Consolidates all data keys sent to the Insights endpoint.
 */
public class DataKeys {

    // General Data Strings
    public static final String CURRENT_ACTIVITY = "currentActivity";
    /**
     * Same string as STATE_BLOCK below, so the two constants name one and the same key wherever
     * both are written into one map or JSON object.
     */
    public static final String APP_STATE = "appState";
    /**
     * A format pattern, not a finished key: the %s is replaced by a prefix, so
     * String.format(NOTIFICATION_EVENT, "push") gives "pushinfo".
     */
    public static final String NOTIFICATION_EVENT = "%sinfo";
    /**
     * The value is written in capitals like the constant name, unlike the camelCase keys around
     * it.
     */
    public static final String NO_DATA = "NO_DATA";
    public static final String REASON = "reason";

    // Blocks
    public static final String APPLICATION_BLOCK = "appMetadata";
    /**
     * Some block values end in "Info" and some do not (APPLICATION_BLOCK, STATE_BLOCK,
     * USER_BLOCK), so a block name has to be copied exactly rather than built from its topic.
     */
    public static final String DEVICE_CAPABILITIES_BLOCK = "deviceCapabilitiesInfo";
    /**
     * Equal to APP_STATE above, so both constants produce the same key.
     */
    public static final String STATE_BLOCK = "appState";
    public static final String DOWNLOAD_BLOCK = "downloadEventInfo";
    public static final String NOTIFICATION_BLOCK = "notificationInfo";
    public static final String ERROR_BLOCK = "errorEventInfo";
    public static final String PAGE_LOAD_BLOCK = "pageLoadEventInfo";
    public static final String LOCALE_CHANGE_BLOCK = "localeChangeInfo";
    public static final String PREVIEW_ROLLS_BLOCK = "previewRollsInfo";
    public static final String USER_BLOCK = "userData";

    // General Insights key strings
    public static final String APP_START_TYPE = "appStartType";
    public static final String EDGE_CACHE_STATE = "edgeCacheState";
    public static final String ACTION_GROUP = "actionGroup";
    public static final String CACHE_HIT_STATUS = "cacheHitStatus";
    public static final String CUSTOMER_SESSION_ID = "customerSessionId";
    /**
     * The only key in this group written with underscores instead of camelCase, so anything
     * matching on it needs this exact spelling.
     */
    public static final String DCAPS_DEVICE_CAPABILITY_SET_ID = "dcaps_device_capability_set_id";
    public static final String DEVICE_NAME = "deviceName";
    public static final String DEVICE_OS_VERSION = "deviceOsVersion";
    public static final String DEVICE_TYPE_ID = "deviceTypeId";
    /**
     * The constant name and its value differ: WEBLABS maps to "activeWeblabs", and that value is
     * what appears as the key.
     */
    public static final String WEBLABS = "activeWeblabs";
    public static final String LOCALIZATION_TYPE = "localizationType";
    public static final String NETWORK_STATE = "networkState";
    public static final String USER_ROLE = "userRole";
    public static final String EVENT_TIMESTAMP = "eventTimestamp";
    public static final String DEVICE_MODEL = "deviceModel";
    public static final String DEVICE_MANUFACTURER = "deviceManufacturer";
    public static final String VERSION_NAME = "versionName";

    // Application version
    public static final String PACKAGE_NAME = "packageName";
    public static final String MAJOR_VERSION = "majorVersion";

    // User info
    public static final String PFM = "pfm";
    public static final String VTR = "videoTerritoryOfRecord";
    public static final String CURRENT_COUNTRY = "currentCountry";
    public static final String AV_MARKETPLACE = "avMarketplace";
    public static final String AFFINITY_URL = "affinityUrl";
    public static final String APPLICATION_LOCALE = "applicationLocale";
    public static final String USER_DOWNLOAD_STATE = "userDownloadState";

    // Device related
    public static final String LANDSCAPE_WIDTH_DP = "deviceLandscapeWidthDp";
    public static final String PORTRAIT_WIDTH_DP = "devicePortraitWidthDp";
    public static final String DEVICE_ID = "deviceId";
    public static final String OS_LOCALES = "osLocales";
    public static final String NETWORK_CLASS = "networkClass";
    public static final String NETWORK_TYPE = "networkType";
    public static final String INSTALLER_PACKAGE = "installerPackageName";
    public static final String INSTALLATION_SOURCE = "installationSource";
    public static final String ORIENTATION = "deviceOrientation";

    // View Event Keys
    public static final String ACTIVITY_NAME = "activity";
    /**
     * ACTIVITY_NAME is "activity", a different key from CURRENT_ACTIVITY's "currentActivity", so
     * the two can sit side by side.
     */
    public static final String ACTIVITY_REFERRER = "activityReferrer";
    public static final String ACTIVITY_STATE = "activityState";

    // Error Event Keys
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_ID = "errorId";
    /**
     * The key is "exception" even though the constant is EXCEPTION_CLASS, so searching data for
     * "exceptionClass" finds nothing.
     */
    public static final String EXCEPTION_CLASS = "exception";

    // Download Event Keys
    public static final String TITLE_ID = "titleId";
    public static final String IS_FULLY_WATCHED = "isFullyWatched";
    public static final String SYNC_ACTION_REASON = "syncActionReason";
    public static final String SYNC_ACTION_TYPE = "syncActionType";
    public static final String DOWNLOAD_QUALITY = "downloadQuality";
    public static final String IS_PRELOAD = "isPreload";

    // Page Load Keys
    public static final String PAGE_LOAD_EVENT = "loadEventType";
    /**
     * The key carries its unit in its name, so values written under it are expected in
     * milliseconds.
     */
    public static final String LOAD_TIME_MILLIS = "loadTimeMillis";
    public static final String REQUEST_ID = "requestId";
    public static final String IS_AUTO_DOWNLOAD = "isAutoDownload";
    public static final String IS_AUTO_DOWNLOADS_TOGGLED_ON = "isAutoDownloadsToggledOn";
    public static final String IS_DELETE_WATCHED_DOWNLOADS_TOGGLED_ON =
            "isDeleteWatchedDownloadsToggledOn";

    public static final String CONTENT_TYPE = "contentType";

    // Insights Event Keys
    public static final String EVENT_SUBTYPE = "eventSubtype";
    public static final String EVENT_TYPE = "eventType";

    // Atom key-names
    public static final String ATOM_SOURCE_FAILURES = "atomSourceFailures";

    // Locale Change Keys
    public static final String OLD_LOCALE = "oldLocale";
    public static final String NEW_LOCALE = "newLocale";
    public static final String LOCALE_RESOLUTION_REASON = "localeResolutionReason";

    // Preview Rolls Keys
    public static final String PREVIEW_ROLLS_POSITION = "previewPosition";
    /**
     * After the first two, the preview roll values (fragmentState, containerState, playerState,
     * bufferCount) do not mention previews at all, so nothing in the string ties them to this
     * group.
     */
    public static final String PREVIEW_ROLLS_TYPE = "previewType";
    public static final String PREVIEW_ROLLS_FRAGMENT_STATE = "fragmentState";
    public static final String PREVIEW_ROLLS_CONTAINER_STATE = "containerState";
    public static final String PREVIEW_ROLLS_PLAYER_STATE = "playerState";
    public static final String PREVIEW_ROLLS_BUFFER_COUNT = "bufferCount";

    // User Keys
    public static final String DIRECTED_ID = "directedId";
    public static final String EPISODES_TO_DOWNLOAD = "episodesToDownload";

    // Notification Keys
    public static final String NOTIFICATION_METADATA = "metadata";
    /**
     * Notification metadata keys are short generic words such as "title" and "text", and
     * NOTIFICATION_METADATA itself is just "metadata"; the strings carry no notification prefix.
     */
    public static final String NOTIFICATION_METADATA_TITLE = "title";
    public static final String NOTIFICATION_METADATA_MESSAGE = "message";
    public static final String NOTIFICATION_METADATA_CATEGORY = "category";
    public static final String NOTIFICATION_METADATA_SECONDARY = "secondary";
    public static final String NOTIFICATION_METADATA_SECOND_TEXT = "secondText";
    public static final String NOTIFICATION_METADATA_DEEPLINK = "deeplink";
    public static final String NOTIFICATION_METADATA_IMAGE_URLS = "imageUrls";
    public static final String NOTIFICATION_METADATA_TEXT = "text";
    public static final String NOTIFICATION_METADATA_PRIMARY = "primary";
    public static final String NOTIFICATION_METADATA_PRIORITY = "priority";
    public static final String NOTIFICATION_METADATA_BIG_PICTURE = "bigPicture";
    public static final String NOTIFICATION_METADATA_CONTENT = "content";
    /**
     * A key name only; nothing in this class fixes a date format for values written under it.
     */
    public static final String NOTIFICATION_METADATA_EXPIRY_DATE = "expiryDate";
    public static final String NOTIFICATION__METADATA_ACTIONS = "actions";

    // Device Capabilities Keys
    public static final String LOG_TAG = "logTag";
}
