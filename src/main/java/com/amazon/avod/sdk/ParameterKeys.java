package com.amazon.avod.sdk;

/**
 * This class lists all keys associated with data that transits across the interface with either
 * parameters or return bundles associated with call/callback communications.  It is not intended
 * for use as a way of making keys for any other purpose.
 *
 */
public class ParameterKeys {

    /**
     * ASIN key string
     */
    public static final String AIV_BUNDLE_ASIN          = "asin";
    /**
     * These are wire strings shared with the other side of the interface. Changing a value breaks
     * callers built against the old one.
     */
    public static final String AIV_BUNDLE_VIDEO_MATERIAL_TYPE    = "videoMaterialType";
    @Deprecated
    public static final String AIV_BUNDLE_URL_TYPE      = "urlType";
    /**
     * Each of these keys names a capability flag in a response bundle.
     */
    public static final String AIV_BUNDLE_IS_PLAYBACK_SUPPORTED = "isPlaybackSupported";
    public static final String AIV_BUNDLE_IS_PLAYBACK_SUSTAINABLE = "isPlaybackSustainable";
    public static final String AIV_BUNDLE_IS_DDP_SUPPORTED = "isDolbyDigitalPlusSupported";
    public static final String AIV_BUNDLE_IS_LIVE_SUPPORTED = "isLiveSupported";
    public static final String AIV_BUNDLE_IS_HDR_SUPPORTED = "isHdrSupported";
    public static final String AIV_BUNDLE_IS_UHD_SUPPORTED = "isUhdSupported";


    /**
     * Reference marker key.
     */
    public static final String AIV_REF_MARKER           = "refMarker";

    /**
     * Intent extra for SDK_DATA.
     */
    public static final String AIV_SDK_DATA_EXTRA = "com.amazon.avod.SDK_DATA";

    /** Query string key */
    public static final String SEARCH_QUERY = "query";

    /**
     * "ref_" is a different key from AIV_REF_MARKER ("refMarker"). The two are not
     * interchangeable.
     */
    public static final String AIV_FOGG_REF_MARKER      = "ref_";

    public static final String BROWSE_SELECTED_SECTION  = "selectedSection";
    public static final String BROWSE_SELECTED_CHILD_SECTION  =
                                                            "selectedChildSection";
    public static final String BROWSE_PRIME_ONLY        = "primeOnly";

    /**
     * Boolean flags travel in URIs as these single letters, so they are compared as exact strings.
     */
    public static final String URI_PARAMETER_TRUE       = "T";
    public static final String URI_PARAMETER_FALSE      = "F";

    /**
     * Extra bundle parameter fields.
     */
    public static final String EXTRA_TITLE_ID           = "titleId";
    /**
     * EXTRA_CALL_ERROR_CODE is the key for the numeric codes in SdkDownloadErrorCodes.
     */
    public static final String EXTRA_CALL_RESPONSE_TYPE = "callResponseType";
    public static final String EXTRA_CALL_RESPONSE_MESSAGE = "callResponseMessage";
    public static final String EXTRA_CALL_ERROR_CODE = "callErrorCode";
    /**
     * The value is "asinList" even though the name says title list. Senders and readers must both
     * use this exact string.
     */
    public static final String EXTRA_TITLE_LIST         = "asinList";
    public static final String EXTRA_OFFER_ID           = "offerId";
    public static final String EXTRA_ENTRY_POINT        = "entryPoint";
    /**
     * These have the same values as PlaybackKeys.SDK_SOURCE and SDK_VERSION, so both sets of names
     * address the same extras.
     */
    public static final String EXTRA_SDK_SOURCE         = "sdkSource";
    public static final String EXTRA_SDK_VERSION        = "sdkVersion";
    public static final String EXTRA_PREPARE_URL_TYPE   = "prepareUrlType";
    public static final String EXTRA_WHISPER_CACHE_URL_TYPE = "whisperCacheUrlType";
    public static final String EXTRA_WHISPER_CACHE_LEVEL = "whisperCacheLevel";

    /**
     * Only constants live here. The private constructor stops the class from being instantiated.
     */
    private ParameterKeys() {}

    /**
     * {@link LauncherButtonKeys} defines the keys indicating enablement of the launcher buttons.
     */
    public static class LauncherButtonKeys {

        /**
         * Used to communicate enablement preference of the left button from SDK Client.
         */
        public static final String LEFT_BUTTON_ENABLED = "left_button_enabled";

        /**
         * Used to communicate enablement preference of the right button from SDK Client.
         */
        public static final String RIGHT_BUTTON_ENABLED = "right_button_enabled";

    }

    /**
     * SdkDownloadNotificationVisibilityKeys defines possible modes of notification visibility, to be
     * used as values for the REQUEST_NOTIFICATION_VISIBILITY param.
     */
    public static class SdkDownloadNotificationVisibilityKeys {

        /**
         * Default visibility, user will be notified download progress via notifications.
         */
        public static final String VISIBILITY_VISIBLE = "VISIBILITY_VISIBLE";

        /**
         * notifications will not be visible, user will not be notified about download.
         */
        public static final String VISIBILITY_HIDDEN = "VISIBILITY_HIDDEN";

        /**
         * Visible during download and notifies on completion.
         */
        public static final String VISIBILITY_VISIBLE_NOTIFY_COMPLETED = "VISIBILITY_VISIBLE_NOTIFY_COMPLETED";
        /**
         * Notification is only visible when download completes.
         */
        public static final String VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION = "VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION";


    }

    /**
     * SdkAudioFormatKeys class defines the list of possible audio formats.
     */
    public static class SdkAudioFormatKeys {
        /* AC_3_5_1 refers to a 5.1 discrete channel configuration */
        public static final String AC_3_5_1 = "AC_3_5_1";

        /* STEREO refers to a two-channel configuration */
        public static final String STEREO = "STEREO";

        /* AC_3_7_1 refers to a 7.1 discrete channel configuration */
        public static final String AC_3_7_1 = "AC_3_7_1";
    }

    /**
     * SdkPurchasingKeys contains the keys used for SDK purchasing responses
     */
    public static class SdkPurchasingKeys {
        /**
         * Each response key is read from the same bundle, so no two of them may share a value.
         */
        public static final String ERROR_ACTION_TYPE = "errorActionType";

        public static final String RESPONSE_TYPE = "type";
        public static final String RESPONSE_MESSAGE = "message";
        /**
         * This is the same string as SdkDownloadParameters.RESPONSE_ERROR_CODE.
         */
        public static final String RESPONSE_ERRORCODE = "errorCode";
        public static final String RESPONSE_TITLE = "title";
    }

    /**
     * SdkDownloadErrorCodes defines the error codes surfaced for failed
     * downloads and errors encountered while enqueueing a request to download.
     *
     * Each error code will only be contextually relevant.
     */
    public static class SdkDownloadErrorCodes {
        /**
         * Codes run consecutively from 0x1 to 0x10. EnqueueFailedException maps each one to a
         * message.
         */
        public static final int ERROR_NO_RIGHTS                   = 0x1; // Can't verify valid rights
        public static final int ERROR_DISK_FULL                   = 0x2;
        public static final int ERROR_DOWNLOAD_CORRUPT            = 0x3;
        public static final int ERROR_DATA_CONNECTION_UNAVAILABLE = 0x4;
        public static final int ERROR_STORAGE_ACCESS              = 0x5; // When sdcard did not show up for example.
        public static final int GENERIC_SERVICE_ERROR             = 0x6; // For the default catch of the service to surface unknown errors
        public static final int GENERIC_DRM_ERROR                 = 0x7; // For DRM errors if they ever happen.
        public static final int GENERIC_STANDARD_ERROR            = 0x8;
        public static final int ERROR_ALREADY_DOWNLOADED          = 0x9;
        public static final int UKNOWN_USER                       = 0xA;
        public static final int CLIENT_LOCAL_ERROR                = 0xB;
        public static final int UNKNOWN_TITLE_ID                  = 0xC;
        /**
         * EnqueueFailedException assigns this code whenever it is built from a cause.
         */
        public static final int SERVICE_CONNECTION_ERROR          = 0xD;
        public static final int ENQUEUE_FAILED_INVALID_REQUEST    = 0xE;
        public static final int DUPLICATE_DOWNLOAD_REQUEST        = 0xF;
        /**
         * A new code also needs an entry in EnqueueFailedException's message map, or it reports
         * "Unknown Error". UNKNOWN_ERROR sits at Integer.MAX_VALUE, well clear of this range.
         */
        public static final int ERROR_DOWNLOADABILITY_REQUEST_FAILED = 0x10;

        /**
         * This error code represents an error which does not fall into any of
         * the categories defined above.
         *
         * @deprecated this error code is deprecated.
         */
        @Deprecated
        public static final int UNKNOWN_ERROR                     = Integer.MAX_VALUE;
    }

    /**
     * SdkVideoQualityPreference contains the keys for QUALITY and CUSTOMER PREF values of VIDEO FORMAT.
     */
    public static class SdkVideoQualityPreference {
        /**
         * The receiver compares these as exact strings. A CUST_PREF_OR_ value is a different value
         * from the plain QUALITY_ one.
         */
        public static final String QUALITY_BEST = "QUALITY_BEST";
        public static final String QUALITY_BETTER = "QUALITY_BETTER";
        public static final String QUALITY_GOOD = "QUALITY_GOOD";
        public static final String CUST_PREF_OR_BEST = "CUST_PREF_OR_BEST";
        public static final String CUST_PREF_OR_BETTER = "CUST_PREF_OR_BETTER";
        public static final String CUST_PREF_OR_GOOD = "CUST_PREF_OR_GOOD";
    }

    /**
     * SdkVideoFormat contains the keys for the list of video formats used in sdk usecase.
     */
    public static class SdkVideoFormat {
        /**
         * These must equal the VideoFormat enum strings. Otherwise VideoFormat.fromSdkVideoFormat
         * returns null for them.
         */
        public static final String UHD_VIDEO = "UHD_VIDEO";
        public static final String HD_VIDEO = "HD_VIDEO";
        public static final String SD_VIDEO = "SD_VIDEO";
    }

    /**
     * SdkDownloadState defines all the download states as surfaced by download service
     */
    public static class SdkDownloadState {
        /* The download is queued */
        public static final String QUEUED = "QUEUED";
        /* Download is in progress */
        public static final String DOWNLOADING = "DOWNLOADING";
        /* Download is completed and the asset is available */
        public static final String DOWNLOADED = "DOWNLOADED";
        /* Download is paused as there is an error that can be recovered */
        public static final String TRANSIENT_ERROR = "TRANSIENT_ERROR";
        /* The download has reached some error and will no longer be able to complete */
        public static final String PERMANENT_ERROR = "PERMANENT_ERROR";
        /* An indication that the asset is queued to be deleted */
        public static final String DELETING = "DELETING";
        /* An indication that the asset was deleted */
        public static final String DELETED = "DELETED";
        /* The state of the download if we cannot determine it */
        public static final String UNKNOWN = "UNKNOWN";
        /* The state of the asset if it is on sdcard media that is unmounted */
        public static final String READ_ONLY = "READ_ONLY";
        /* The state of the asset if it is not ready to be watched and no longer downloading for some reason.
         * This may not necessarily indicate an error situation. */
        public static final String UNAVAILABLE = "UNAVAILABLE";
    }

    /**
     * SdkDownloadParameters defines the keys for the values in download request and response bundles.
     */
    public static class SdkDownloadParameters {
        // Call Request parameter keys
        @Deprecated
        public static final String REQUEST_ASIN = "asin";
        /**
         * The wire value is "directedCustomerId", not the constant's name.
         */
        public static final String REQUEST_OWNER_ID = "directedCustomerId";
        public static final String REQUEST_QUALITY = "quality";
        public static final String REQUEST_AUDIO_LANGUAGE = "audioLanguage";
        public static final String REQUEST_SUBTITLE_LANGUAGE = "subtitleLanguage";
        /**
         * This shares the value "playbackProfile" with PlaybackKeys.PLAYBACK_PROFILE.
         */
        public static final String REQUEST_PLAYBACK_PROFILER = "playbackProfile";
        /**
         * This is the same string as EXTRA_TITLE_ID.
         */
        public static final String REQUEST_TITLE_ID = "titleId";
        public static final String REQUEST_LOCATION = "location";
        public static final String REQUEST_PATH = "path";
        public static final String REQUEST_NOTIFICATION_VISIBILITY = "notificationVisibility";

        public static final String REQUEST_DOWNLOAD_KEYS = "downloadKeys";
        public static final String REQUEST_DOWNLOAD_DETAILS_FILTER = "downloadDetailsFilter";
        /**
         * The request and response keys share the string "owningAppSpecificId".
         */
        public static final String REQUEST_OWNING_APP_SPECIFIC_ID = "owningAppSpecificId";
        public static final String REQUEST_DOWNLOADABILITY_STATUS_QUERY_LIST = "downloadabilityStatusQueryList";

        /**
         * These must equal the DownloadabilityState strings. Any other value is read back as
         * CANNOT_DOWNLOAD.
         */
        public static final String DOWNLOADABILITY_CAN_DOWNLOAD = "CAN_DOWNLOAD";
        public static final String DOWNLOADABILITY_OWNED_NO_RIGHTS = "OWNED_NO_RIGHTS";
        public static final String DOWNLOADABILITY_CANNOT_DOWNLOAD = "CANNOT_DOWNLOAD";

        // Call Response parameter keys
        public static final String RESPONSE_DOWNLOAD_KEY = "downloadKey";
        public static final String RESPONSE_DOWNLOAD_STATE = "downloadState";
        public static final String RESPONSE_UNAVAILABLE_REASON = "unavailableReason";
        public static final String RESPONSE_DOWNLOAD_PROGRESS = "progress";
        public static final String RESPONSE_MULTIPLE_DOWNLOAD_STATE = "multipleDownloadStates";
        public static final String RESPONSE_MULTIPLE_DOWNLOAD_ERROR = "multipleDownloadErrors";
        /**
         * "errorCode" is also used by SdkPurchasingKeys.RESPONSE_ERRORCODE.
         */
        public static final String RESPONSE_ERROR_CODE = "errorCode";
        // For multiple downloads
        public static final String RESPONSE_MISSING_DOWNLOADS = "missingDownloads";
        public static final String RESPONSE_MULTIPLE_DOWNLOAD_DETAILS = "multipleDownloadDetails";
        public static final String RESPONSE_DELETING_DOWNLOADS = "deletingDownloads";
        public static final String RESPONSE_OWNING_APP_SPECIFIC_ID = "owningAppSpecificId";

        // For download Location parameter access
        public static final String LOCATION_INTERNAL = "INTERNAL";
        public static final String LOCATION_SDCARD = "SDCARD";
        /**
         * "UNKNOWN" is also the value of SdkDownloadState.UNKNOWN, so only the key it sits under
         * tells the two apart.
         */
        public static final String LOCATION_UNKNOWN = "UNKNOWN";

    }

    /**
     * The {@link FeatureKeys} class contains the list of keys that represent currently available
     * features in the SDK.
     */
    public static class FeatureKeys {
        /** Feature key used to refer to offline downloading within the SDK */
        public static final String DOWNLOADING_SUPPORTED_KEY = "isDownloadingSupported";

        /** Feature key used to refer to watchlist functionality exposed by the SDK */
        public static final String WATCHLIST_SUPPORTED_KEY = "isWatchlistSupported";

        /** Feature key used to refer to purchase functionality available from within the SDK */
        public static final String PURCHASE_SUPPORTED_KEY = "isPurchaseSupported";

        /** Feature key used to refer to download functionality available from within the SDK */
        public static final String DOWNLOADING_V2_SUPPORTED_KEY = "isDownloadingV2Supported";

        /** Feature key used to refer to searching functionality available from within the SDK */
        public static final String SEARCH_SUPPORTED_KEY = "isSearchSupported";

        /** Feature key used to refer to browsing functionality available from within the SDK */
        public static final String STOREFRONT_SUPPORTED_KEY = "isStorefrontSupported";

        /**
         * Keeps this keys-only class from being instantiated.
         */
        private FeatureKeys() {
            // Not instantiable class. Keys only.
        }
    }

    /**
     * The {@link PlaybackKeys} class contains constants to be used as intent message extras when
     * launching playback from within the SDK.
     */
    public static class PlaybackKeys {

        /** Extra key used to specify the ASIN of your playback target */
        public static final String ASIN = "asin";

        /** Extra key used to specify external playback */
        public static final String EXTERNAL = "external";

        /** Extra key used to specify live streaming url */
        public static final String LIVE_STREAMING = "livestreaming";

        /** Extra key used to specify video ads */
        public static final String VIDEO_ADS = "videoads";

        /** Extra key used to specify value added */
        public static final String VALUE_ADDED = "valueadded";

        /** Extra value used to include resumption time stamp during playback */
        public static final String TIME = "time";

        /** Extra key used to set a unique SDK ID */
        public static final String CLIENT_ID = "clientId";

        /** Extra key used to set session ID during playback */
        public static final String CLIENT_SESSION_ID = "clientSessionId";

        /** Extra key used to set group title ID during playback */
        public static final String GTI = "gti";

        /** Extra key sets the playFeature type to trailer */
        public static final String PLAY_TRAILER = "playTrailer";

        /** Extra key sets the playFeature type to live stream */
        public static final String PLAY_LIVE = "playLive";

        /** Extra key sets the playFeature type to external live stream */
        public static final String PLAY_LIVE_EXTERNAL = "playLiveExternal";

        /** Extra key used to provide feature name you plan use for playback **/
        public static final String TYPE = "type";

        /** Extra key used to specify audio language for playback **/
        public static final String AUDIO_LANGUAGE = "audioLanguage";

        /** Extra key used to specify subtitle language for playback **/
        public static final String SUBTITLE_LANGUAGE = "subtitleLanguage";

        /** Extra key used to specify playback profile **/
        public static final String PLAYBACK_PROFILE = "playbackProfile";

        /** Extra key used to specify playback's starting timecode for resumption **/
        public static final String RESUME_TIMECODE = "playbackTimecode";

        /** Use with ASIN to request playback **/
        public static final String FEATURE = "feature";

        /** Use with ASIN to request PV external playback **/
        public static final String PV_PROFILE = "profile";

        /** Use with ASIN to resume video from last resumption point**/
        public static final String RESUME = "resumePlayback";

        /** use with LCID to request playback of a specific live channel **/
        public static final String LCID = "lcid";

        /** Playback Feature key **/
        public static final String PLAY_FEATURE = "playFeature";

        /** Playback Feature key for live playback **/
        public static final String LIVE = "live";

        /** Playback Feature key to play video with unknown Video Material Type. **/
        public static final String PLAY_UNKNOWN_VMT = "playUnknownVMT";

        /** Extra key used to set the SDK name used in playback **/
        public static final String SDK_SOURCE = "sdkSource";

        /** Extra key used to set the SDK version used in playback **/
        public static final String SDK_VERSION = "sdkVersion";

        /** Private constructor for keys. Not instantiable class. */
        private PlaybackKeys() { }
    }
}
