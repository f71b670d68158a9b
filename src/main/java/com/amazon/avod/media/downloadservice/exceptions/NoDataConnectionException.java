/*
 * Signals a download that was never started because there was no data connection. Its single
 * internal code maps to the standard data-connection-unavailable error, so callers can tell it
 * apart from a network error that happened during a transfer.
 */
package com.amazon.avod.media.downloadservice.exceptions;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;

import javax.annotation.Nonnull;

/**
 * A download was not started because the device has no data connection.
 */
public class NoDataConnectionException extends MediaException {
    private static final long serialVersionUID = 1L;

    public enum NoDataConnectionError implements MediaInternalErrorCode {
        NO_DATA_CONNECTION;

        @Override
        public MediaErrorCode getExternalCode() {
            return StandardErrorCode.DATA_CONNECTION_UNAVAILABLE;
        }

        @Nonnull
        @Override
        public String toReportableString() {
            // Reports as "NoDataConnectionError:NO_DATA_CONNECTION".
            return String.format("NoDataConnectionError:%s", name());
        }
    }

    public NoDataConnectionException(final String message) {
        // No cause is attached, since the failure is a condition and not a caught exception.
        super(NoDataConnectionError.NO_DATA_CONNECTION, message, null);
    }
}
