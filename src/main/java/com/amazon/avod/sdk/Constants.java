package com.amazon.avod.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Container for shared enumeration and constant values.
 */
public class Constants {

    /**
     * createMap fills this once, when Constants is first loaded.
     */
    private static final Map<UrlType, Constants.VideoMaterialType> VIDEO_MATERIAL_TYPES = createMap();

    /** Invalid bitrate for streaming formats. */
    public static final int BITRATE_ERROR = -1;

    public static final String REF_MARKER_EXTRA = "refMarker";

    /**
     * ValueAdded and VideoAds have no UrlType, so toVideoMaterialType never returns them.
     */
    private static final Map<UrlType, VideoMaterialType> createMap() {
        final Map<UrlType, VideoMaterialType> map = new HashMap<UrlType, VideoMaterialType>();
        map.put(UrlType.TRAILER,    VideoMaterialType.Trailer);
        map.put(UrlType.CONTENT,    VideoMaterialType.Feature);
        map.put(UrlType.LIVE,       VideoMaterialType.LiveStreaming);
        map.put(UrlType.EXTERNAL,   VideoMaterialType.External);
        return map;
    }

    /**
     * @param urlType the urlType supported by Amazon API.
     * @return the matching videoMaterialType, or null if the urlType has no mapping.
     */
    public static VideoMaterialType toVideoMaterialType(final UrlType urlType) {
        // toVideoMaterialType(null) returns null, because HashMap allows a null lookup.
        return VIDEO_MATERIAL_TYPES.get(urlType);
    }

    /**
     * The content type being used.
     */
    public enum ContentType {
        /** Movie */
        MOVIE,
        /** Season */
        SEASON

    }

    /**
     * A String with one of these possible values:<blockquote>
     * <ul>
     *     <li>"ValueAdded": a short video clip (e.g. bonus or promo
     *     content)</li>
     *     <li>"External"</li>
     *     <li>"Feature": a full-length video intended for playback</li>
     *     <li>"Trailer": a short video clip used for previews</li>
     *     <li>"LiveStreaming"</li>
     *     <li>"VideoAds": advertisements</li>
     * </ul></blockquote>
     */
    public enum VideoMaterialType {
        /** The ValueAdded (e.g. bonus or promo content) videoMaterialType for Amazon APIs. */
        ValueAdded("ValueAdded"),
        /** The External videoMaterialType for Amazon APIs. */
        External("External"),
        /** The Feature videoMaterialType for Amazon APIs. */
        Feature("Feature"),
        /** The Trailer videoMaterialType for Amazon APIs. */
        Trailer("Trailer"),
        /** The LiveStreaming videoMaterialType for Amazon APIs */
        LiveStreaming("LiveStreaming"),
        /** The VideoAds videoMaterialType for Amazon APIs. */
        VideoAds("VideoAds");

        final String mValue;

        VideoMaterialType(String value) {
            this.mValue = value;
        }

        /**
         * @return value that supported by Amazon API.
         */
        public String getValue() {
            return mValue;
        }

        /**
         * @param value using string value to query enum type.
         * @return Return the valid enum value or null
         */
        public static VideoMaterialType fromValue(String value) {
            for (VideoMaterialType v : VideoMaterialType.values()) {
                // Case-insensitive linear scan over six values. A null value never matches, so the
                // result is null.
                if (v.getValue().equalsIgnoreCase(value)) {
                    return v;
                }
            }
            return null;
        }
    };

    /**
     * The type of id passed to the Amazon API: trailer, content, live or external.
     */
    public enum UrlType {
        /** The trailer urlType supported by Amazon API. */
        TRAILER("trailer"),
        /** The content urlType supported by Amazon API. */
        CONTENT("content"),
        /** The live urlType supported by Amazon API */
        LIVE("live"),
        /** The external urlType supported by Amazon API. */
        EXTERNAL("external");

        /**
         * Constant names are upper case but wire values are lower case. Parse with fromValue, not
         * valueOf.
         */
        final String mValue;

        UrlType(String value) {
            this.mValue = value;
        }

        /**
         * @return value that supported by Amazon API.
         */
        public String getValue() {
            return mValue;
        }
        /**
         * @param value using string value to query enum type.
         * @return Return the valid enum value or null
         */
        public static UrlType fromValue(String value) {
            // Case-insensitive linear scan, e.g. "Live" -> LIVE. Null or unknown input gives null.
            for (UrlType v : UrlType.values())
                if (v.getValue().equalsIgnoreCase(value))
                    return v;
            return null;
        }
    }

    /**
     * The response type of a call.
     */
    public enum CallResponseType {
        /** Success */
        SUCCESS(0),
        /** Failure */
        FAILURE(1);

        /**
         * values() is already filled here, because the constants are created before this field.
         */
        private static final Map<Integer, CallResponseType> RESPONSE_CODE_MAP = makeResponseCodeMap();

        private final int mCode;

        private static Map<Integer, CallResponseType> makeResponseCodeMap() {
            final Map<Integer, CallResponseType> responseCodeMap = new HashMap< Integer, CallResponseType >();
            for (final CallResponseType responseCode : CallResponseType.values()) {
                // Codes must stay distinct; a duplicate code would replace the earlier entry in
                // the map.
                responseCodeMap.put(responseCode.getResponseCode(), responseCode);
            }
            return responseCodeMap;
        }

        CallResponseType(final int code) {
            mCode = code;
        }

        /**
         * Return the int representation of this response type.
         *
         * @return the int value of this code (suitable to send over the wire)
         */
        public int getResponseCode() {
            return mCode;
        }

        /**
         * Map an int to a call response type.
         *
         * @param value to map
         * @return the one from the int, or null if invalid
         */
        public static CallResponseType fromResponseCode(final int value) {
            // The int is boxed for the lookup. Any code other than 0 or 1 gives null.
            return RESPONSE_CODE_MAP.get(value);
        }
    }

    /**
     * Represents the various playback bitrates.
     */
    public enum Bitrates {
        /** hd_good bitrate */
        HdGoodBitrate("hd_good"),
        /** sd_good bitrate */
        SdGoodBitrate("sd_good"),
        /** hd_best bitrate */
        HdBestBitrate("hd_best"),
        /** customer_preference_hd bitrate */
        CustomerPreferenceHdBitrate("cust_hd"),
        /** hd_better bitrate */
        HdBetterBitrate("hd_better"),
        /** customer_preference_sd bitrate */
        CustomerPreferenceSdBitrate("cust_sd"),
        /** sd_better bitrate */
        SdBetterBitrate("sd_better"),
        /** sd_best bitrate */
        SdBestBitrate("sd_best");

        final String mValue;

        /**
         * Wire strings can differ from the constant names, e.g. CustomerPreferenceHdBitrate ->
         * "cust_hd".
         */
        Bitrates(String value) {
            this.mValue = value;
        }

        /**
         * @return value that supported by Amazon API.
         */
        public String getValue() {
            return mValue;
        }
        /**
         * @param value using string value to query enum type.
         * @return Return the valid enum value or null
         */
        public static Bitrates fromValue(String value) {
            // Constant order is not quality order, so the scan order means nothing beyond finding
            // a match.
            for (Bitrates t : Bitrates.values())
                if (t.getValue().equalsIgnoreCase(value))
                    return t;
            return null;
        }
    }

    /**
     * Intent actions, with their default ref markers, used to open Aiv screens directly.
     */
    public enum DirectActivityLaunchActions {
        /**
         * An action to go to Aiv home screen.
         */
        HOME_SCREEN("com.amazon.avod.intent.action.VIEW_HOME_SCREEN", "atv_sdk_hs"),
        /**
         * An action to go to Aiv your video library.
         */
        YVL("com.amazon.avod.intent.action.VIEW_YVL", "atv_sdk_yvl"),
        /**
         * An action to go to Aiv downloads manager.
         */
        DOWNLOADS("com.amazon.avod.intent.action.VIEW_DOWNLOADS", "atv_sdk_dl"),
        /**
         * An action to go to Aiv watchlist.
         */
        WATCHLIST("com.amazon.avod.intent.action.VIEW_WATCHLIST", "atv_sdk_wl");

        private final String mIntentAction;
        private final String mDefaultRefMarker;

        /**
         * Each action carries the ref marker used for it by default.
         */
        DirectActivityLaunchActions(String intentAction, String defaultRefMarker) {
            mIntentAction = intentAction;
            mDefaultRefMarker = defaultRefMarker;
        }

        public String getIntentAction() {
            return mIntentAction;
        }

        public String getDefaultRefMarker() {
            return mDefaultRefMarker;
        }
    };
}
