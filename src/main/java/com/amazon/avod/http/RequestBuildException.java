package com.amazon.avod.http;

/**
 * A service request could not be built, for example because its URL is malformed.
 */
public class RequestBuildException extends Exception {
    public RequestBuildException(final String message) {
        super(message);
    }

    public RequestBuildException(final Throwable cause) {
        super(cause);
    }

    public RequestBuildException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
