package com.amazon.avod.ads.api;

/**
 * An ad document (VMAP or VAST) could not be parsed.
 */
public class AdParsingException extends AdException {
    private static final long serialVersionUID = 1L;

    public AdParsingException(final String message) {
        super(message);
    }

    public AdParsingException(final Throwable cause) {
        super(cause);
    }
}
