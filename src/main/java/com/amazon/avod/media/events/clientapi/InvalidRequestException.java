package com.amazon.avod.media.events.clientapi;

import javax.annotation.Nullable;

/**
 * The media events service refused a request as bad; sending it again will not help. Carries what
 * the service answered, if anything could be read.
 */
public class InvalidRequestException extends Exception {
    private static final long serialVersionUID = 1L;

    private final transient Object mResponseObject;

    public InvalidRequestException(final String message, @Nullable final Throwable cause,
            @Nullable final Object responseObject) {
        super(message, cause);
        mResponseObject = responseObject;
    }

    @Nullable
    public Object getResponseObject() {
        return mResponseObject;
    }
}
