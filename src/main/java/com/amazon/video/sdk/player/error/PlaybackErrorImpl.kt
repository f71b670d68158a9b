/*
 * Turns a media-layer error code from any of five enums into a player-facing error with a numeric
 * public code, a domain, an error type and localized description and message text. The companion
 * object merges one map per enum into two lookup tables: MediaErrorCode to ErrorType, and
 * MediaErrorCode to a four-digit public code. A null input is first replaced by
 * StandardErrorCode.PLAYBACK_RENDERER_ERROR. The constructor looks the input up in both tables,
 * then looks the public code up in an instance table that gives the domain and two string resource
 * ids, and resolves those ids through the Context. isErrorCodeFatal checks the same type table as
 * the constructor's precondition.
 */
package com.amazon.video.sdk.player.error

import android.content.Context
import com.amazon.avod.media.download.error.DownloadErrorCode
import com.amazon.avod.media.download.error.DownloadErrorCode.*
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode.*
import com.amazon.avod.media.error.DrmErrorCode
import com.amazon.avod.media.error.DrmErrorCode.*
import com.amazon.avod.media.error.MediaErrorCode
import com.amazon.avod.media.error.ServiceErrorCode
import com.amazon.avod.media.error.ServiceErrorCode.*
import com.amazon.avod.media.error.StandardErrorCode
import com.amazon.avod.media.error.StandardErrorCode.*
import com.amazon.avod.util.Preconditions2
import com.amazon.video.player.R
import com.google.common.base.Preconditions
import com.google.common.collect.ImmutableMap

/**
 * Holds the result of one lookup, with every property fixed in init. The Context is used there
 * only to read the two strings and is not kept. Construction throws IllegalArgumentException when
 * the code, after the null default, is not a key of the companion's type table, so callers can
 * test isErrorCodeFatal first.
 */
class PlaybackErrorImpl(mediaErrorCode: MediaErrorCode?, context: Context) : PlaybackError {
    /**
     * Four-digit public code from mediaErrorCodeToErrorCodeMap; its leading digit matches the
     * domain in the info table: 1xxx Network, 3xxx ContentProtection, 4xxx System, 5xxx Generic.
     */
    override val errorCode: Int
    override val errorDomain: ErrorDomain
    /**
     * A string resource id, not text; errorDescriptionText holds the string resolved from it.
     */
    override val errorDescription: Int
    /**
     * A string resource id, not text; errorMessageText holds the string resolved from it.
     */
    override val errorMessage: Int
    /**
     * ContentError or PlayerError, taken from the type table for the same input and independent of
     * errorCode. Two inputs that share code 3001 can therefore differ: LICENSE_ERROR is
     * ContentError while LICENSE_OPEN_SESSION_FAILURE is PlayerError.
     */
    val errorType: ErrorType
    /**
     * Maps each public code to (domain, description resource id, message resource id). It is built
     * per instance at the start of init, and getErrorCodeInfo reads it. Its assignment must stay
     * ahead of the getErrorCodeInfo call, or the lookup would run against an unassigned field.
     */
    private val errorCodeToErrorCodeInfoMap: HashMap<Int, Triple<ErrorDomain, Int, Int>>

    /**
     * Localized description resolved once at construction and read only by toString.
     */
    private val errorDescriptionText: String

    /**
     * Localized message resolved once at construction and read only by toString.
     */
    private val errorMessageText: String

    /**
     * Order matters here: build the info table, apply the null default, check the type table,
     * derive the public code, fetch its info, then resolve text.
     */
    init {
        // Every value the companion's code maps produce (1002, 3001–3003, 4001, 4006–4008,
        // 5001–5006) has an entry here, so getErrorCodeInfo's precondition holds for them. A new
        // public code added to those maps needs a matching entry and string resources here, or
        // construction throws.
        errorCodeToErrorCodeInfoMap = hashMapOf(
                1001 to Triple(
                        ErrorDomain.Network,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_1001,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_1001
                ),
                1002 to Triple(
                        ErrorDomain.Network,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_1002,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_1002
                ),
                3001 to Triple(
                        ErrorDomain.ContentProtection,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001
                ),
                3002 to Triple(
                        ErrorDomain.ContentProtection,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3002,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3002
                ),
                3003 to Triple(
                        ErrorDomain.ContentProtection,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3003,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3003
                ),
                4001 to Triple(
                        ErrorDomain.System,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_4001,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_4001
                ),
                4002 to Triple(
                        ErrorDomain.System,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_4002,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_4002
                ),
                4003 to Triple(
                        ErrorDomain.System,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_4003,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_4003
                ),
                4006 to Triple(
                        ErrorDomain.System,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_4006,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_4006
                ),
                4007 to Triple(
                        ErrorDomain.System,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_4007,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_4007
                ),
                4008 to Triple(
                        ErrorDomain.System,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_4008,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_4008
                ),
                5001 to Triple(
                        ErrorDomain.Generic,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001
                ),
                5002 to Triple(
                        ErrorDomain.Generic,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5002,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5002
                ),
                5003 to Triple(
                        ErrorDomain.Generic,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5003,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5003
                ),
                5004 to Triple(
                        ErrorDomain.Generic,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5004,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5004
                ),
                5005 to Triple(
                        ErrorDomain.Generic,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5005,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5005
                ),
                5006 to Triple(
                        ErrorDomain.Generic,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5006,
                        R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5006
                )
        )
        // A null input becomes PLAYBACK_RENDERER_ERROR, which maps to 5001 and PlayerError.
        val safeErrorCode = getMediaErrorCode(mediaErrorCode)
        // Rejects any MediaErrorCode outside the five merged enum tables with
        // IllegalArgumentException before any lookup result is used.
        Preconditions.checkArgument(errorToErrorTypeMap.containsKey(safeErrorCode))
        // Example: DrmErrorCode.PLAYREADY_HDCPFAIL yields 3003. The 5001 default applies only when
        // the input is in the type table but absent from the code table.
        errorCode = mediaErrorCodeToErrorCodeMap[safeErrorCode] ?:
                5001
        // Example: 3003 gives ContentProtection plus the 3003 description and message resources;
        // ServiceErrorCode.INVALID_GEO_IP goes through 5006 and gets Generic.
        val errorInfo = getErrorCodeInfo(errorCode)
        errorDomain = errorInfo.first
        errorDescription = errorInfo.second
        errorMessage = errorInfo.third
        // For PLAYREADY_HDCPFAIL this is PlayerError, even though its domain is ContentProtection,
        // because the type comes from the input code and not the public code.
        errorType = errorToErrorTypeMap[safeErrorCode] ?: ErrorType.PlayerError
        // Context.getString throws Resources.NotFoundException for an id missing from the app's
        // resources, and returns text for the Context's current configuration and locale.
        errorDescriptionText = context.getString(errorDescription)
        errorMessageText = context.getString(errorMessage)
    }

    /**
     * Returns the table entry for a public code. The precondition turns a missing entry into
     * IllegalArgumentException instead of the NullPointerException the following !! would raise.
     */
    private fun getErrorCodeInfo(errorCode:Int): Triple<ErrorDomain, Int, Int> {
        Preconditions.checkArgument(errorCodeToErrorCodeInfoMap.containsKey(errorCode))
        return errorCodeToErrorCodeInfoMap[errorCode]!!
    }

    /**
     * Shows the resolved text rather than the resource ids, and leaves out errorType.
     */
    override fun toString(): String {
        return "PlaybackError(" +
                "errorCode=${errorCode}, " +
                "errorDomain=${errorDomain}, " +
                "errorDescriptionText='${errorDescriptionText}', " +
                "errorMessageText='${errorMessageText}')"
    }

    /**
     * The per-enum maps come first and are merged further down. Kotlin initializes companion
     * properties in declaration order, so each merged map must stay after the maps it reads, or
     * putAll would receive null. Each per-enum map is passed with its enum class to
     * Preconditions2.checkFullKeyMapping, and the map that call returns is what gets stored.
     */
    companion object {

        // region internalErrorToErrorTypeMap
        private val downloadExecutionErrorCodeToErrorTypeMap : HashMap<DownloadExecutionErrorCode, ErrorType>

                = Preconditions2
                .checkFullKeyMapping(DownloadExecutionErrorCode::class.java, hashMapOf (
                BAD_DRM_RECORD to ErrorType.ContentError,
                MISSING_ASSET_ID to ErrorType.ContentError,
                MISSING_DASH_METADATA to ErrorType.ContentError,
                MISSING_DRM_RECORD to ErrorType.ContentError,
                NOT_READY_TO_WATCH to ErrorType.ContentError
        ))
        /**
         * DISK_FULL is qualified here and in the standard maps because both DownloadErrorCode and
         * StandardErrorCode are star-imported and each defines that name. They are separate
         * constants and therefore separate keys.
         */
        private val downloadErrorCodeToErrorTypeMap : HashMap<DownloadErrorCode, ErrorType>

                = Preconditions2
                .checkFullKeyMapping(DownloadErrorCode::class.java, hashMapOf (
                AV_MARKETPLACE_CHANGE to ErrorType.PlayerError,
                DownloadErrorCode.DISK_FULL to ErrorType.PlayerError,
                EXTERNAL_DISK_FULL to ErrorType.PlayerError,
                EXTERNAL_STORAGE_NOT_WRITABLE to ErrorType.PlayerError,
                INTERNAL_DISK_FULL to ErrorType.PlayerError,
                INTERNAL_STORAGE_NOT_WRITABLE to ErrorType.PlayerError,
                NO_SERVER_ENTITLEMENTS to ErrorType.PlayerError
        ))
        /**
         * INVALID_GEO_IP is the only PlayerError entry in this map; every other service code is
         * ContentError.
         */
        private val serviceErrorCodeToErrorTypeMap : HashMap<ServiceErrorCode, ErrorType>

                = Preconditions2
                .checkFullKeyMapping(ServiceErrorCode::class.java, hashMapOf (
                CONCURRENCY_OFFLINE_ERROR to ErrorType.ContentError,
                DOWNLOAD_NOT_OWNED to ErrorType.ContentError,
                DOWNLOAD_NOT_OWNED_NON_TVOD to ErrorType.ContentError,
                DOWNLOAD_NOT_OWNED_PURCHASE to ErrorType.ContentError,
                DOWNLOAD_NOT_OWNED_RENTAL to ErrorType.ContentError,
                GAME_BLACKOUT to ErrorType.ContentError,
                HTTP_PROXY_ERROR to ErrorType.ContentError,
                INVALID_GEO_IP to ErrorType.PlayerError,
                NO_AVAILABLE_DOWNLOAD_RIGHTS to ErrorType.ContentError,
                NO_AVAILABLE_DOWNLOAD_RIGHTS_PRIME to ErrorType.ContentError,
                NO_AVAILABLE_DOWNLOAD_RIGHTS_PURCHASE to ErrorType.ContentError,
                NO_AVAILABLE_DOWNLOAD_RIGHTS_RENTAL to ErrorType.ContentError,
                NO_AVAILABLE_DOWNLOAD_RIGHTS_SUBSCRIPTION to ErrorType.ContentError,
                NO_AVAILABLE_ONLINE_STREAMS to ErrorType.ContentError,
                SERVICE_ERROR to ErrorType.ContentError,
                TEMPORARILY_UNAVAILABLE to ErrorType.ContentError,
                URL_ERROR to ErrorType.ContentError
        ))
        /**
         * Almost all of these constants share public code 3001 in the code table, yet they are
         * split between ContentError and PlayerError. For example, LICENSE_EXPIRED is ContentError
         * while LICENSE_SERVICE_CALL_FAILURE is PlayerError. Changing a type here does not change
         * the code or domain the user sees.
         */
        private val drmErrorCodeToErrorTypeMap : HashMap<DrmErrorCode, ErrorType>

                = Preconditions2
                .checkFullKeyMapping(DrmErrorCode::class.java, hashMapOf (
                DRM_AUTO_RESET to ErrorType.PlayerError,
                DRM_FIELD_PROVISIONING_FAILURE to ErrorType.PlayerError,
                DRM_FRAMEWORK_BUSY to ErrorType.PlayerError,
                DRM_SCHEME_NOT_SUPPORTED to ErrorType.ContentError,
                DRM_SYSTEM_NEEDS_RESET to ErrorType.PlayerError,
                LICENSE_DELETE_FAILURE to ErrorType.PlayerError,
                LICENSE_ERROR to ErrorType.ContentError,
                LICENSE_EXPIRED to ErrorType.ContentError,
                LICENSE_EXPIRED_LICENSE_CLOCK to ErrorType.ContentError,
                LICENSE_EXPIRED_PLAYBACK_CLOCK to ErrorType.ContentError,
                LICENSE_EXPIRED_RENTAL to ErrorType.ContentError,
                LICENSE_EXPIRED_RENTAL_LICENSE_CLOCK to ErrorType.ContentError,
                LICENSE_EXPIRED_RENTAL_PLAYBACK_CLOCK to ErrorType.ContentError,
                LICENSE_GENERATE_CHALLENGE_FAILURE to ErrorType.PlayerError,
                LICENSE_GET_RIGHTS_NULL to ErrorType.ContentError,
                LICENSE_INVALID_HEADER to ErrorType.ContentError,
                LICENSE_INVALID_KEY_COUNT to ErrorType.ContentError,
                LICENSE_INVALID_TYPE to ErrorType.ContentError,
                LICENSE_MALFORMED_RIGHTS_MAP to ErrorType.ContentError,
                LICENSE_MISMATCH_IN_SERVER_RESPONSE to ErrorType.ContentError,
                LICENSE_MISSING_USER_ID to ErrorType.ContentError,
                LICENSE_OFFER_UNAVAILABLE to ErrorType.ContentError,
                LICENSE_OPEN_SESSION_FAILURE to ErrorType.PlayerError,
                LICENSE_PARSING_FAILURE to ErrorType.ContentError,
                LICENSE_PLAYBACK_NOT_ALLOWED to ErrorType.ContentError,
                LICENSE_PROCESS_RESPONSE_FAILURE to ErrorType.PlayerError,
                LICENSE_PROCESS_RESPONSE_TIMEOUT to ErrorType.PlayerError,
                LICENSE_QUERY_RIGHTS_FAILURE to ErrorType.PlayerError,
                LICENSE_SERVICE_CALL_DEGRADED to ErrorType.PlayerError,
                LICENSE_SERVICE_CALL_DENIED to ErrorType.PlayerError,
                LICENSE_SERVICE_CALL_ERROR to ErrorType.PlayerError,
                LICENSE_SERVICE_CALL_FAILURE to ErrorType.PlayerError,
                LICENSE_SERVICE_CALL_MALFORMED_RESPONSE to ErrorType.PlayerError,
                LICENSE_SERVICE_CALL_STREAMING_NOT_OWNED to ErrorType.PlayerError,
                MISSING_OFFLINE_KEY_ID to ErrorType.ContentError,
                NO_LICENSE_AVAILABLE to ErrorType.ContentError,
                OFFLINE_LICENSE_MISSING to ErrorType.ContentError,
                ONLINE_LICENSE_MISSING to ErrorType.ContentError,
                PLAYREADY_CIPHERNOTINITIALIZED to ErrorType.PlayerError,
                PLAYREADY_DRMNOTINIT to ErrorType.ContentError,
                PLAYREADY_HDCPFAIL to ErrorType.PlayerError,
                PLAYREADY_INVALIDARG to ErrorType.PlayerError,
                PLAYREADY_LICENSENOTFOUND to ErrorType.ContentError,
                SOFTWARE_PLAYREADY_INIT_FAILURE to ErrorType.PlayerError,
                SOFTWARE_PLAYREADY_NATIVE_BUFFER_ALLOCATION_FAILURE to ErrorType.PlayerError,
                SOFTWARE_PLAYREADY_NATIVE_BUFFER_OVERFLOW to ErrorType.PlayerError,
                SOFTWARE_PLAYREADY_NATIVE_LIB_TIMEOUT to ErrorType.PlayerError,
                SOFTWARE_PLAYREADY_SESSION_CREATE_FAILURE to ErrorType.PlayerError,
                SYSTEM_CLOCK_ERROR to ErrorType.PlayerError,
                UNKNOWN_PLAYREADY_ERROR to ErrorType.PlayerError
        ))
        /**
         * Lists PLAYBACK_RENDERER_ERROR, the key a null input is replaced with, so this entry
         * decides how a null code is typed. DECRYPTION_FAILURE variants are ContentError here,
         * while DEVICE_REBOOT_REQUIRED and LOW_MEMORY_ERROR are PlayerError.
         */
        private val standardErrorCodeToErrorTypeMap: HashMap<StandardErrorCode, ErrorType>

                = Preconditions2
                .checkFullKeyMapping(StandardErrorCode::class.java, hashMapOf (
                AD_ERROR to ErrorType.PlayerError,
                ANDROID_MEDIAPLAYER_ERROR to ErrorType.PlayerError,
                CDN_ERROR to ErrorType.ContentError,
                CONTENT_ERROR to ErrorType.ContentError,
                DATA_CONNECTION_UNAVAILABLE to ErrorType.PlayerError,
                DECRYPTION_FAILURE to ErrorType.ContentError,
                DECRYPTION_FAILURE_EXPIRED_KEY to ErrorType.ContentError,
                DECRYPTION_FAILURE_MISSING_KEY to ErrorType.ContentError,
                DEVICE_REBOOT_REQUIRED to ErrorType.PlayerError,
                StandardErrorCode.DISK_FULL to ErrorType.PlayerError,
                DISK_IO_ERROR to ErrorType.PlayerError,
                DOWNLOAD_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT to ErrorType.PlayerError,
                DOWNLOAD_UNKNOWN_ERROR to ErrorType.PlayerError,
                FILE_MISSING to ErrorType.ContentError,
                IMAGE_VIDEO_PLAYER_ERROR to ErrorType.PlayerError,
                LOW_MEMORY_ERROR to ErrorType.PlayerError,
                MANIFEST_ERROR to ErrorType.ContentError,
                MEDIA_EJECTED to ErrorType.PlayerError,
                MEMORY_ACCESS_ERROR to ErrorType.PlayerError,
                NATIVE_PLAYBACK_ERROR to ErrorType.PlayerError,
                NETWORK_ERROR to ErrorType.ContentError,
                NOT_ENTITLED to ErrorType.ContentError,
                OVERLAPPING_FRAGMENT to ErrorType.ContentError,
                PLAYBACK_RENDERER_ERROR to ErrorType.PlayerError,
                SAMPLE_ERROR to ErrorType.ContentError,
                STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT to ErrorType.PlayerError,
                UNKNOWN_ERROR to ErrorType.PlayerError
        ))

        /**
         * Guava's ImmutableMap.Builder.build throws IllegalArgumentException on a duplicate key.
         * Constants of different enum types never compare equal, so merging the five maps cannot
         * collide. The constructor's precondition and isErrorCodeFatal both check this table.
         */
        private val errorToErrorTypeMap: ImmutableMap<com.amazon.avod.media.error.MediaErrorCode, ErrorType> =
            ImmutableMap.builder<MediaErrorCode, ErrorType>()
                    .putAll(downloadExecutionErrorCodeToErrorTypeMap)
                    .putAll(downloadErrorCodeToErrorTypeMap)
                    .putAll(serviceErrorCodeToErrorTypeMap)
                    .putAll(drmErrorCodeToErrorTypeMap)
                    .putAll(standardErrorCodeToErrorTypeMap)
                    .build()
        // endregion

        // region internalErrorToErrorCodeMap
        private val downloadExecutionErrorCodeToErrorCodeMap : HashMap<DownloadExecutionErrorCode, Int>

                = Preconditions2
                .checkFullKeyMapping(DownloadExecutionErrorCode::class.java, hashMapOf (
                BAD_DRM_RECORD to 5001,
                MISSING_ASSET_ID to 5001,
                MISSING_DASH_METADATA to 5001,
                MISSING_DRM_RECORD to 5001,
                NOT_READY_TO_WATCH to 5001
        ))
        /**
         * All storage-related constants here share 4008, a System code. The marketplace-change and
         * entitlement cases go to the Generic code 5002.
         */
        private val downloadErrorCodeToErrorCodeMap : HashMap<DownloadErrorCode, Int>

                = Preconditions2
                .checkFullKeyMapping(DownloadErrorCode::class.java, hashMapOf (
                AV_MARKETPLACE_CHANGE to 5002,
                DownloadErrorCode.DISK_FULL to 4008,
                EXTERNAL_DISK_FULL to 4008,
                EXTERNAL_STORAGE_NOT_WRITABLE to 4008,
                INTERNAL_DISK_FULL to 4008,
                INTERNAL_STORAGE_NOT_WRITABLE to 4008,
                NO_SERVER_ENTITLEMENTS to 5002
        ))
        /**
         * HTTP_PROXY_ERROR maps to the System code 4006 and INVALID_GEO_IP to 5006. Every other
         * service code lands on 5001 or 5002, both Generic.
         */
        private val serviceErrorCodeToErrorCodeMap : HashMap<ServiceErrorCode, Int>

                = Preconditions2
                .checkFullKeyMapping(ServiceErrorCode::class.java, hashMapOf (
                CONCURRENCY_OFFLINE_ERROR to 5001,
                DOWNLOAD_NOT_OWNED to 5002,
                DOWNLOAD_NOT_OWNED_NON_TVOD to 5002,
                DOWNLOAD_NOT_OWNED_PURCHASE to 5002,
                DOWNLOAD_NOT_OWNED_RENTAL to 5002,
                GAME_BLACKOUT to 5002,
                HTTP_PROXY_ERROR to 4006,
                INVALID_GEO_IP to 5006,
                NO_AVAILABLE_DOWNLOAD_RIGHTS to 5002,
                NO_AVAILABLE_DOWNLOAD_RIGHTS_PRIME to 5002,
                NO_AVAILABLE_DOWNLOAD_RIGHTS_PURCHASE to 5002,
                NO_AVAILABLE_DOWNLOAD_RIGHTS_RENTAL to 5002,
                NO_AVAILABLE_DOWNLOAD_RIGHTS_SUBSCRIPTION to 5002,
                NO_AVAILABLE_ONLINE_STREAMS to 5002,
                SERVICE_ERROR to 5001,
                TEMPORARILY_UNAVAILABLE to 5002,
                URL_ERROR to 5001
        ))
        /**
         * Nearly all DRM codes share 3001. The exceptions are LICENSE_MISMATCH_IN_SERVER_RESPONSE,
         * PLAYREADY_DRMNOTINIT and SOFTWARE_PLAYREADY_INIT_FAILURE at 3002, PLAYREADY_HDCPFAIL at
         * 3003, MISSING_OFFLINE_KEY_ID at 5002 and SYSTEM_CLOCK_ERROR at 4001. A DRM input can
         * therefore end up outside the ContentProtection domain.
         */
        private val drmErrorCodeToErrorCodeMap : HashMap<DrmErrorCode, Int>

                = Preconditions2
                .checkFullKeyMapping(DrmErrorCode::class.java, hashMapOf (
                DRM_AUTO_RESET to 3001,
                DRM_FIELD_PROVISIONING_FAILURE to 3001,
                DRM_FRAMEWORK_BUSY to 3001,
                DRM_SCHEME_NOT_SUPPORTED to 3001,
                DRM_SYSTEM_NEEDS_RESET to 3001,
                LICENSE_DELETE_FAILURE to 3001,
                LICENSE_ERROR to 3001,
                LICENSE_EXPIRED to 3001,
                LICENSE_EXPIRED_LICENSE_CLOCK to 3001,
                LICENSE_EXPIRED_PLAYBACK_CLOCK to 3001,
                LICENSE_EXPIRED_RENTAL to 3001,
                LICENSE_EXPIRED_RENTAL_LICENSE_CLOCK to 3001,
                LICENSE_EXPIRED_RENTAL_PLAYBACK_CLOCK to 3001,
                LICENSE_GENERATE_CHALLENGE_FAILURE to 3001,
                LICENSE_GET_RIGHTS_NULL to 3001,
                LICENSE_INVALID_HEADER to 3001,
                LICENSE_INVALID_KEY_COUNT to 3001,
                LICENSE_INVALID_TYPE to 3001,
                LICENSE_MALFORMED_RIGHTS_MAP to 3001,
                LICENSE_MISMATCH_IN_SERVER_RESPONSE to 3002,
                LICENSE_MISSING_USER_ID to 3001,
                LICENSE_OFFER_UNAVAILABLE to 3001,
                LICENSE_OPEN_SESSION_FAILURE to 3001,
                LICENSE_PARSING_FAILURE to 3001,
                LICENSE_PLAYBACK_NOT_ALLOWED to 3001,
                LICENSE_PROCESS_RESPONSE_FAILURE to 3001,
                LICENSE_PROCESS_RESPONSE_TIMEOUT to 3001,
                LICENSE_QUERY_RIGHTS_FAILURE to 3001,
                LICENSE_SERVICE_CALL_DEGRADED to 3001,
                LICENSE_SERVICE_CALL_DENIED to 3001,
                LICENSE_SERVICE_CALL_ERROR to 3001,
                LICENSE_SERVICE_CALL_FAILURE to 3001,
                LICENSE_SERVICE_CALL_MALFORMED_RESPONSE to 3001,
                LICENSE_SERVICE_CALL_STREAMING_NOT_OWNED to 3001,
                MISSING_OFFLINE_KEY_ID to 5002,
                NO_LICENSE_AVAILABLE to 3001,
                OFFLINE_LICENSE_MISSING to 3001,
                ONLINE_LICENSE_MISSING to 3001,
                PLAYREADY_CIPHERNOTINITIALIZED to 3001,
                PLAYREADY_DRMNOTINIT to 3002,
                PLAYREADY_HDCPFAIL to 3003,
                PLAYREADY_INVALIDARG to 3001,
                PLAYREADY_LICENSENOTFOUND to 3001,
                SOFTWARE_PLAYREADY_INIT_FAILURE to 3002,
                SOFTWARE_PLAYREADY_NATIVE_BUFFER_ALLOCATION_FAILURE to 3001,
                SOFTWARE_PLAYREADY_NATIVE_BUFFER_OVERFLOW to 3001,
                SOFTWARE_PLAYREADY_NATIVE_LIB_TIMEOUT to 3001,
                SOFTWARE_PLAYREADY_SESSION_CREATE_FAILURE to 3001,
                SYSTEM_CLOCK_ERROR to 4001,
                UNKNOWN_PLAYREADY_ERROR to 3001
        ))
        /**
         * Within these maps, only this one produces a Network code: CDN_ERROR,
         * DATA_CONNECTION_UNAVAILABLE and NETWORK_ERROR all give 1002. It alone yields 5003, 5004
         * and 4007. DEVICE_REBOOT_REQUIRED and LOW_MEMORY_ERROR give 3002, which falls in the
         * ContentProtection domain. PLAYBACK_RENDERER_ERROR gives 5001, the code a null input ends
         * up with.
         */
        private val standardErrorCodeToErrorCodeMap : HashMap<StandardErrorCode, Int>

                = Preconditions2
                .checkFullKeyMapping(StandardErrorCode::class.java, hashMapOf (
                AD_ERROR to 5001,
                ANDROID_MEDIAPLAYER_ERROR to 5003,
                CDN_ERROR to 1002,
                CONTENT_ERROR to 5001,
                DATA_CONNECTION_UNAVAILABLE to 1002,
                DECRYPTION_FAILURE to 3001,
                DECRYPTION_FAILURE_EXPIRED_KEY to 3001,
                DECRYPTION_FAILURE_MISSING_KEY to 3001,
                DEVICE_REBOOT_REQUIRED to 3002,
                StandardErrorCode.DISK_FULL to 4008,
                DISK_IO_ERROR to 4008,
                DOWNLOAD_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT to 5001,
                DOWNLOAD_UNKNOWN_ERROR to 4008,
                FILE_MISSING to 5004,
                IMAGE_VIDEO_PLAYER_ERROR to 5001,
                LOW_MEMORY_ERROR to 3002,
                MANIFEST_ERROR to 5001,
                MEDIA_EJECTED to 4007,
                MEMORY_ACCESS_ERROR to 5001,
                NATIVE_PLAYBACK_ERROR to 5001,
                NETWORK_ERROR to 1002,
                NOT_ENTITLED to 5002,
                OVERLAPPING_FRAGMENT to 5001,
                PLAYBACK_RENDERER_ERROR to 5001,
                SAMPLE_ERROR to 5001,
                STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT to 5001,
                UNKNOWN_ERROR to 5001
        ))

        /**
         * The merged code table the constructor reads. A value here that is missing from
         * errorCodeToErrorCodeInfoMap would pass this table and fail only later, in
         * getErrorCodeInfo.
         */
        private val mediaErrorCodeToErrorCodeMap : ImmutableMap<com.amazon.avod.media.error.MediaErrorCode, Int>
                = ImmutableMap.builder<MediaErrorCode, Int>()
                .putAll(downloadExecutionErrorCodeToErrorCodeMap)
                .putAll(downloadErrorCodeToErrorCodeMap)
                .putAll(serviceErrorCodeToErrorCodeMap)
                .putAll(drmErrorCodeToErrorCodeMap)
                .putAll(standardErrorCodeToErrorCodeMap)
                .build()
        // endregion

        fun isErrorCodeFatal(mediaErrorCode: MediaErrorCode?) : Boolean {
            // Applies the same null default as the constructor, so this check and the
            // constructor's precondition accept exactly the same inputs. A true result means
            // construction will pass that precondition.
            val safeErrorCode = getMediaErrorCode(mediaErrorCode)
            // Returns false only for a MediaErrorCode outside the five merged enum maps. Every
            // listed constant counts as fatal, whether its ErrorType is ContentError or
            // PlayerError.
            return errorToErrorTypeMap.keys.contains(safeErrorCode)
        }

        /**
         * Shared by the constructor and isErrorCodeFatal, so both treat a null code as
         * PLAYBACK_RENDERER_ERROR.
         */
        private fun getMediaErrorCode(mediaErrorCode: MediaErrorCode?
        ): MediaErrorCode = mediaErrorCode ?: StandardErrorCode.PLAYBACK_RENDERER_ERROR
    }
}
