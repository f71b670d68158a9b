package com.amazon.avod.util.serialization;

import javax.annotation.Nonnull;

/**
 * Thrown when an object cannot be turned into bytes, or bytes back into an object.
 */
public class SerializationException extends Exception {
    private static final long serialVersionUID = 1L;

    public SerializationException(@Nonnull final String message, @Nonnull final Throwable cause) {
        super(message, cause);
    }
}
