/*
 * Gives a CDN answer whose body does not match the request its own internal error code, which
 * callers outside the framework see as the standard CDN error. The exception carries only a
 * message.
 */
package com.amazon.avod.media.downloadservice.exceptions;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;

import javax.annotation.Nonnull;

/**
 * The CDN answered with a body that does not match what was asked for.
 */
public class InvalidCDNResponseException extends MediaException {
    private static final long serialVersionUID = 1L;

    public enum InvalidCDNResponseError implements MediaInternalErrorCode {
        INVALID_RESPONSE;

        @Override
        public MediaErrorCode getExternalCode() {
            return StandardErrorCode.CDN_ERROR;
        }

        @Nonnull
        @Override
        public String toReportableString() {
            // Formats as the enum's simple name plus the constant, so INVALID_RESPONSE reports as
            // "InvalidCDNResponseError:INVALID_RESPONSE".
            return String.format("InvalidCDNResponseError:%s", name());
        }
    }

    public InvalidCDNResponseException(final String message) {
        // The cause passed up is always null, so only the message describes the mismatch.
        super(InvalidCDNResponseError.INVALID_RESPONSE, message, null);
    }
}
