package com.amazon.avod.media.framework.error;

import com.amazon.avod.media.error.MediaErrorCode;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Thrown when the state of a stored licence cannot be queried or changed; carries the external
 * error code.
 */
public class LicenseQueryException extends Exception {
    private static final long serialVersionUID = 1L;

    private final MediaErrorCode mErrorCode;

    public LicenseQueryException(@Nonnull final MediaErrorCode errorCode, @Nullable final String message,
            @Nullable final Throwable cause) {
        super(message, cause);
        mErrorCode = errorCode;
    }

    @Nonnull
    public MediaErrorCode getErrorCode() {
        return mErrorCode;
    }
}
