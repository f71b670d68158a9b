package com.amazon.avod.media.ads;

import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Enumeration of ad-related errors.
 */
public enum AdError {

    /** An excessive amount of the ad buffering has occurred. */
    EXCESSIVE_BUFFERING,

    /** An ad failed to load due to the requested media file not being available. */
    FILE_NOT_AVAILABLE,

    /** An ad player has encountered an unexpected playback error. */
    PLAYBACK_ERROR,

    /** A tracking request for a live TEVS url failed */
    LIVE_TEVS_TRACKING_REQUEST_ERROR,

    /** A request for a url from the live TEVS service failed */
    LIVE_TEVS_RESPONSE_ERROR,

    /** A tracking url was not properly formed. */
    LIVE_TEVS_MALFORMED_URI_ERROR,

    /** A tracking request failed due to the advertising id being unavailable. */
    LIVE_TEVS_ADVERTISING_ID_ERROR,

    /** An error occurred in the process of sending an audit ping to TEVS */
    AUDIT_PING_NETWORK_ERROR;

    /**
     * Filled once in the static block and only read afterwards; it lists every constant name as an
     * allowed reportable value.
     */
    private static final Set<String> ERROR_NAMES;
    static {
        // Enum constants are created before this static block runs, so values() already returns
        // every constant.
        ERROR_NAMES = new HashSet<>();
        for (AdError val : AdError.values()) {
            ERROR_NAMES.add(val.name());
        }
    }

    /**
     * Converts a {@code AdError} to a {@code ReportableString}.
     */
    public static ReportableString toReportableString(final @Nonnull AdError adErrorType) {
        // A null argument throws NullPointerException here; the name of any constant is always in
        // ERROR_NAMES, so the "UNKNOWN_ERROR" fallback is not reached from this method.
        Preconditions.checkNotNull(adErrorType, "error");
        return new ReportableString(adErrorType.name(), ERROR_NAMES, "UNKNOWN_ERROR");
    }
    
} // @enum AdError
