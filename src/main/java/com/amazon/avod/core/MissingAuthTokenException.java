package com.amazon.avod.core;

import java.io.IOException;

/**
 *  Thrown when a request needs an auth token but none is available.
 */
public class MissingAuthTokenException extends IOException {
    /**
     * Required for Serializable
     */
    private static final long serialVersionUID = 8763153149213478362L;

    /**
     * As an IOException, this is also caught by handlers written for general I/O failures.
     */
    public MissingAuthTokenException() {
    }

    public MissingAuthTokenException(final String detailMessage) {
        super(detailMessage);
    }

    public MissingAuthTokenException(final String detailMessage, final Throwable cause) {
        super(detailMessage, cause);
    }

}
