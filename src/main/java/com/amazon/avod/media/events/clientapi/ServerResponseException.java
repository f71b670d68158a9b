package com.amazon.avod.media.events.clientapi;

import javax.annotation.Nullable;

/**
 * The media events service failed to answer a request; it may be sent again later.
 */
public class ServerResponseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServerResponseException(final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }
}
