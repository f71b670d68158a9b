/*
 * Holds the string keys and a few fixed values used in Playback Resource Service requests, plus
 * enums for HDR format, video quality and frame rate, with no state or behaviour.
 */
package com.amazon.avod.media.service;

/**
 * Represents valid attribute keys and values used in Playback Resource Service requests.
 */
public class PlaybackResourceServiceConstants {

    /**
     * Attribute keys.
     */
    public static final String DESIRED_RESOURCES_KEY = "desiredResources";
    /**
     * Each field is a static final String set from a literal, so Java copies its value into every
     * class that uses it; classes using a changed value must be recompiled, or they keep the old
     * text.
     */
    public static final String RESOURCE_USAGE_KEY = "resourceUsage";
    public static final String VIDEO_MATERIAL_TYPE_KEY = "videoMaterialType";
    public static final String CONSUMPTION_TYPE_KEY = "consumptionType";
    public static final String IS_PRECACHE_KEY = "isContentPrecache";
    public static final String PLAYBACK_URLS_RESOURCE_KEY = "PlaybackUrls";
    public static final String PLAYBACK_SETTINGS_RESOURCE_KEY = "PlaybackSettings";
    public static final String AUDIO_VIDEO_URLS_RESOURCE_KEY = "AudioVideoUrls";
    public static final String AUDIO_TRACK_ID_KEY = "audioTrackId";
    public static final String SUPPORTED_DRM_KEY_SCHEME = "supportedDRMKeyScheme";
    public static final String BITRATE_ADAPTATION_OVERRIDE_KEY = "deviceBitrateAdaptationsOverride";
    public static final String VIDEO_CODEC_OVERRIDE_KEY = "deviceVideoCodecOverride";
    public static final String VIDEO_QUALITY_OVERRIDE = "deviceVideoQualityOverride";
    public static final String VIDEO_FRAME_RATE_OVERRIDE = "deviceFrameRateOverride";
    public static final String MLFV2_LANGUAGE_FEATURE_KEY = "MLFv2";
    public static final String HDR_FORMATS_KEY = "hdrFormatsSupported";
    public static final String HDR_FORMATS_OVERRIDE = "deviceHdrFormatsOverride";
    public static final String CACHE_RESOURCES = "CacheResources";
    public static final String UHD_ENABLED_KEY = "uhdEnabled";
    public static final String USER_AD_OPT_OUT = "optOutAdTracking";
    public static final String ADVERTISING_ID = "advertisingID";
    public static final String PLAYBACK_TOKEN = "playbackToken";

    public static final String DEVICE_APPLICATION_NAME = "deviceApplicationName";
    public static final String VERSION = "version";
    public static final String DEVICE_MODEL = "deviceModel";
    public static final String MANUFACTURER = "manufacturer";
    public static final String OS_VERSION = "operatingSystemVersion";
    public static final String PLAYER_TYPE = "playerType";
    public static final String PLAYER_VERSION = "playerVersion";
    public static final String DEVICE_CHIPSET = "deviceChipset";
    public static final String PLAYREADY_CHALLENGE = "playReadyChallenge";
    /**
     * The string contains a 2 that the constant name lacks, so a search by the constant name will
     * not match the string.
     */
    public static final String WIDEVINE_CHALLENGE = "widevine2Challenge";
    public static final String IS_SECOND_LICENSE_REQUEST = "isSecondLicenseRequest";
    public static final String LANGUAGE_FEATURE = "languageFeature";
    /**
     * The constant name and its string differ, so a search for one will not find the other.
     */
    public static final String LIVE_MANIFEST_CAPABILITIES = "liveManifestType";

    public static final String USER_WATCH_SESSION_KEY = "userWatchSessionId";

    /**
     * Title ID
     */
    public static final String TITLE_ID = "titleId";

    /**
     * Attribute values.
     */
    public static final String IMMEDIATE_CONSUMPTION = "ImmediateConsumption";

    /**
     * HDR formats that a device may support.
     */
    public enum HdrFormat {
        /**
         * Ordinals follow declaration order, so None is 0, Hdr10 is 1 and DolbyVision is 2, and
         * name() returns the exact spelling, such as "Hdr10". Reordering or renaming constants
         * changes any value derived from ordinal() or name().
         */
        None,
        Hdr10,
        DolbyVision
    }

    /**
     * This parameter specifies what quality,
     * SD / HD / UHD, of video can be played.
     */
    public enum VideoQuality {
        /**
         * Declared from lowest to highest quality, so compareTo ranks SD before HD before UHD; for
         * example, UHD.compareTo(HD) is positive.
         */
        SD,
        HD,
        UHD
    }

    /**
     * This parameter sets the frame rate of the video to be played.
     */
    public enum VideoFrameRate {
        /**
         * Declaration order is High, Standard, Low, so compareTo ranks High first, the reverse of
         * the rates: High.compareTo(Low) is negative.
         */
        High,
        Standard,
        Low
    }
}
