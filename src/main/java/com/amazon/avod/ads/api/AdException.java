package com.amazon.avod.ads.api;

/**
 * Base of the checked errors of the ads library.
 */
public class AdException extends Exception {
    private static final long serialVersionUID = 1L;

    public AdException(final String message) {
        super(message);
    }

    public AdException(final Throwable cause) {
        super(cause);
    }
}
