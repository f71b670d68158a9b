package com.amazon.avod.media.framework.retry;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;

import javax.annotation.Nonnull;

/**
 * A {@link MediaException} type to indicate that a retry policy has decided to stop retrying.
 *
 */
public class RetryStopException extends MediaException {
    /**
     * Create a new {@link RetryStopException} instance.
     * @param errorMessage the error message to associate with this exception (may be null)
     */
    public RetryStopException(final String errorMessage) {
        // Every retry stop carries the same internal code and no cause, so callers can tell stops
        // apart only by the message.
        super(RetryStopError.UNKNOWN_ERROR, errorMessage, null);
    }

    /**
     * {@link MediaInternalErrorCode} implementation for use with a {@link  RetryStopException}.
     *
     */
    public enum RetryStopError implements MediaInternalErrorCode {
        UNKNOWN_ERROR;

        @Override
        public MediaErrorCode getExternalCode() {
            // All retry stops surface externally as the generic service error, whatever the
            // message says.
            return ServiceErrorCode.SERVICE_ERROR;
        }

        @Override
        @Nonnull
        public String toReportableString() {
            // For example, UNKNOWN_ERROR is reported as "RetryStopError:UNKNOWN_ERROR".
            return String.format("RetryStopError:%s", name());
        }
    }
}
