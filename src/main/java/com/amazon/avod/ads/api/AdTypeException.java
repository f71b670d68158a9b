package com.amazon.avod.ads.api;

/**
 * An ad holds a creative of a type the player cannot play.
 */
public class AdTypeException extends AdException {
    private static final long serialVersionUID = 1L;

    public AdTypeException(final String message) {
        super(message);
    }

    public AdTypeException(final Throwable cause) {
        super(cause);
    }
}
