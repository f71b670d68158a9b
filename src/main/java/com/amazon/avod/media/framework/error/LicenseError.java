/*
 * Lists the internal licence errors, each tied to the external MediaErrorCode its callers see, and
 * translates between them and two other forms: an integer, which is the enum ordinal, and the
 * error string of a PlayReady rights map. Several constants share one external code; for example,
 * AIV_OFFLINE_LICENSE_EXPIRED and LICENSE_RIGHTS_EXPIRED both map to LICENSE_EXPIRED, so an
 * external code cannot lead back to a single constant. Reports name an error in the form
 * "LicenseError:NAME".
 */
package com.amazon.avod.media.framework.error;

import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;

import javax.annotation.Nonnull;

/**
 * Errors met while acquiring, querying or deleting DRM licences, each with the external code it
 * is shown as.
 */
public enum LicenseError implements MediaInternalErrorCode {
    /**
     * Declaration order is the integer code, so moving, inserting or deleting a constant renumbers
     * every constant after it, and any number already handed out would then name a different
     * error.
     */
    AIV_DRM_FRAMEWORK_BUSY(DrmErrorCode.DRM_FRAMEWORK_BUSY),
    AIV_DRM_SCHEME_NOT_SUPPORTED(DrmErrorCode.DRM_SCHEME_NOT_SUPPORTED),
    AIV_DRM_USERID_NOT_PROVIDED(DrmErrorCode.LICENSE_MISSING_USER_ID),
    AIV_LICENSE_HTTP_PROXY_ERROR(ServiceErrorCode.HTTP_PROXY_ERROR),
    AIV_LICENSE_SERVICE_CALL_DOWNLOAD_NOT_OWNED(ServiceErrorCode.DOWNLOAD_NOT_OWNED),
    AIV_LICENSE_SERVICE_CALL_FAILURE(DrmErrorCode.LICENSE_SERVICE_CALL_FAILURE),
    AIV_LICENSE_SERVICE_CALL_GAME_BLACKOUT(ServiceErrorCode.GAME_BLACKOUT),
    AIV_LICENSE_SERVICE_CALL_INVALID_GEO_IP(ServiceErrorCode.INVALID_GEO_IP),
    /**
     * LOAD_SHED and TEMPORARILY_UNAVAILABLE share this external code, just as
     * DRM_E_CH_INVALID_HEADER and INVALID_HEADER share LICENSE_INVALID_HEADER.
     */
    AIV_LICENSE_SERVICE_CALL_LOAD_SHED(ServiceErrorCode.TEMPORARILY_UNAVAILABLE),
    AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE(DrmErrorCode.LICENSE_SERVICE_CALL_MALFORMED_RESPONSE),
    AIV_LICENSE_SERVICE_CALL_NETWORK_ERROR(StandardErrorCode.NETWORK_ERROR),
    AIV_LICENSE_SERVICE_CALL_NO_AVAILABLE_DOWNLOAD_RIGHTS(ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS),
    AIV_LICENSE_SERVICE_CALL_NO_AVAILABLE_ONLINE_STREAMS(ServiceErrorCode.NO_AVAILABLE_ONLINE_STREAMS),
    AIV_LICENSE_SERVICE_CALL_STREAMING_NOT_OWNED(StandardErrorCode.NOT_ENTITLED),
    AIV_LICENSE_SERVICE_CALL_TEMPORARILY_UNAVAILABLE(ServiceErrorCode.TEMPORARILY_UNAVAILABLE),
    AIV_OFFLINE_LICENSE_EXPIRED(DrmErrorCode.LICENSE_EXPIRED),
    AIV_OFFLINE_LICENSE_MISSING(DrmErrorCode.OFFLINE_LICENSE_MISSING),
    AIV_PLAYREADY_SERVICE_CALL_KEYID_MISMATCH(DrmErrorCode.LICENSE_MISMATCH_IN_SERVER_RESPONSE),
    AIV_PLAYREADY_SERVICE_REQUEST_DEGRADED(DrmErrorCode.LICENSE_SERVICE_CALL_DEGRADED),
    AIV_PLAYREADY_SERVICE_REQUEST_DENIED(DrmErrorCode.LICENSE_SERVICE_CALL_DENIED),
    AIV_PLAYREADY_SERVICE_REQUEST_ERROR(DrmErrorCode.LICENSE_SERVICE_CALL_ERROR),
    /**
     * Only names starting with DRM_E_ can come back from fromErrorString; in this list that means
     * just this constant and DRM_E_LICENSENOTFOUND.
     */
    DRM_E_CH_INVALID_HEADER(DrmErrorCode.LICENSE_INVALID_HEADER),
    DRM_E_LICENSENOTFOUND(DrmErrorCode.PLAYREADY_LICENSENOTFOUND),
    GENERATE_CHALLENGE_FAILURE(DrmErrorCode.LICENSE_GENERATE_CHALLENGE_FAILURE),
    GET_RIGHTS_NULL(DrmErrorCode.LICENSE_GET_RIGHTS_NULL),
    INVALID_HEADER(DrmErrorCode.LICENSE_INVALID_HEADER),
    INVALID_KEY_COUNT(DrmErrorCode.LICENSE_INVALID_KEY_COUNT),
    INVALID_LICENSE_TYPE(DrmErrorCode.LICENSE_INVALID_TYPE),
    INVALID_RIGHTS_MAP(DrmErrorCode.LICENSE_MALFORMED_RIGHTS_MAP),
    LICENSE_DELETE_FAILURE(DrmErrorCode.LICENSE_DELETE_FAILURE),
    LICENSE_PARSING_FAILED(DrmErrorCode.LICENSE_PARSING_FAILURE),
    LICENSE_RIGHTS_EXPIRED(DrmErrorCode.LICENSE_EXPIRED),
    LICENSE_RIGHTS_LICENSE_CLOCK_EXPIRED(DrmErrorCode.LICENSE_EXPIRED_LICENSE_CLOCK),
    LICENSE_RIGHTS_PLAYBACK_CLOCK_EXPIRED(DrmErrorCode.LICENSE_EXPIRED_PLAYBACK_CLOCK),
    /**
     * NO_ERROR still carries the generic LICENSE_ERROR external code; fromErrorString returns it
     * for an empty string or a success string.
     */
    NO_ERROR(DrmErrorCode.LICENSE_ERROR),
    NO_LICENSE_AVAILABLE(DrmErrorCode.NO_LICENSE_AVAILABLE),
    OPEN_SESSION_FAILURE(DrmErrorCode.LICENSE_OPEN_SESSION_FAILURE),
    PROCESS_RESPONSE_FAILURE(DrmErrorCode.LICENSE_PROCESS_RESPONSE_FAILURE),
    QUERY_RIGHTS_FAILURE(DrmErrorCode.LICENSE_QUERY_RIGHTS_FAILURE),
    RIGHTS_PLAYBACK_NOT_ALLOWED(DrmErrorCode.LICENSE_PLAYBACK_NOT_ALLOWED),
    SOFTWARE_PLAYREADY_INITIALIZATION(DrmErrorCode.SOFTWARE_PLAYREADY_INIT_FAILURE),
    /**
     * UNKNOWN_PLAYREADY_ERROR is the fallback of both lookups below, and as the last of 42
     * constants its own integer code is 41.
     */
    UNKNOWN_PLAYREADY_ERROR(DrmErrorCode.UNKNOWN_PLAYREADY_ERROR);

    private final MediaErrorCode mExternalCode;

    LicenseError(@Nonnull final MediaErrorCode externalCode) {
        mExternalCode = externalCode;
    }

    @Override
    public MediaErrorCode getExternalCode() {
        return mExternalCode;
    }

    /**
     * @return this error's own number: its position in this list
     */
    public int getIntegerErrorCode() {
        // Example: AIV_DRM_FRAMEWORK_BUSY is 0, AIV_DRM_SCHEME_NOT_SUPPORTED is 1 and
        // UNKNOWN_PLAYREADY_ERROR is 41.
        return ordinal();
    }

    /**
     * @return whether the number is the {@link #getIntegerErrorCode()} of an error of this list
     */
    public static boolean matchesErrorCode(final int errorCode) {
        // The accepted range is 0 to values().length - 1, which is 0 to 41; negative numbers and
        // 42 and up are rejected.
        return errorCode >= 0 && errorCode < values().length;
    }

    /**
     * @return the error whose {@link #getIntegerErrorCode()} is the number, or
     * UNKNOWN_PLAYREADY_ERROR for a number of none
     */
    @Nonnull
    public static LicenseError fromErrorCode(final int errorCode) {
        // Example: 1 gives AIV_DRM_SCHEME_NOT_SUPPORTED, while -1 and 42 give
        // UNKNOWN_PLAYREADY_ERROR, as does a real 41, so the result alone cannot tell a bad number
        // from 41.
        return matchesErrorCode(errorCode) ? values()[errorCode] : UNKNOWN_PLAYREADY_ERROR;
    }

    /**
     * @return the error a PlayReady rights map's "Error" entry names: NO_ERROR for an empty value
     * or one naming no error ("NO_ERROR", "DRM_SUCCESS"), the PlayReady error of that name
     * ("DRM_E_..."), else UNKNOWN_PLAYREADY_ERROR
     */
    @Nonnull
    public static LicenseError fromErrorString(@Nonnull final String errorString) {
        // Trimming lets padded input such as " DRM_SUCCESS " match; a null argument throws
        // NullPointerException here.
        final String trimmed = errorString.trim();
        if (trimmed.isEmpty() || "NO_ERROR".equals(trimmed) || "DRM_SUCCESS".equals(trimmed)) {
            return NO_ERROR;
        }
        // The match is exact and case-sensitive, and the DRM_E_ prefix test keeps other constant
        // names out, so "INVALID_HEADER" yields UNKNOWN_PLAYREADY_ERROR rather than
        // INVALID_HEADER.
        for (final LicenseError error : values()) {
            if (error.name().startsWith("DRM_E_") && error.name().equals(trimmed)) {
                return error;
            }
        }
        return UNKNOWN_PLAYREADY_ERROR;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        // Example: LICENSE_DELETE_FAILURE reports as "LicenseError:LICENSE_DELETE_FAILURE".
        return String.format("LicenseError:%s", name());
    }
}
