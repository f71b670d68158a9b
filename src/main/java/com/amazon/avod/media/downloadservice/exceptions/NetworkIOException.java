/*
 * Wraps a failure while exchanging data with the server in a media exception. Its single internal
 * code maps to the standard network error, and the exception keeps the underlying throwable as its
 * cause.
 */
package com.amazon.avod.media.downloadservice.exceptions;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;

import javax.annotation.Nonnull;

/**
 * A download failed while talking to the server or reading its response.
 */
public class NetworkIOException extends MediaException {
    private static final long serialVersionUID = 1L;

    public enum NetworkIOError implements MediaInternalErrorCode {
        IO_ERROR;

        @Override
        public MediaErrorCode getExternalCode() {
            return StandardErrorCode.NETWORK_ERROR;
        }

        @Nonnull
        @Override
        public String toReportableString() {
            // For the one constant this yields "NetworkIOError:IO_ERROR".
            return String.format("NetworkIOError:%s", name());
        }
    }

    public NetworkIOException(final String message, final Throwable cause) {
        // The cause is passed on, so the original exception and its stack trace stay attached for
        // reporting.
        super(NetworkIOError.IO_ERROR, message, cause);
    }
}
