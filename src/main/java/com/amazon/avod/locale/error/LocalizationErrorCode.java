/*
 * Enumerates localization failure kinds, each tied to a fixed string code returned by
 * getErrorCode; InAppLocalization uses the three SDPL codes for language service failures.
 */
package com.amazon.avod.locale.error;

import javax.annotation.Nonnull;

/**
 * Error codes for localization failures.
 */
public enum LocalizationErrorCode {
    UNSUPPORTED_LOCALE("9701"),
    SDPL_NETWORK_ERROR("9702"),
    SDPL_INVALID_REQUEST("9703"),
    SDPL_CALL_FAILED("9704"),
    INVALID_LOCALIZATION_TYPE("9705");

    private final String mErrorCode;

    private LocalizationErrorCode(@Nonnull final String errorCode) {
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}
