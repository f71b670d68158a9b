package com.amazon.avod.ads.api;

/**
 * A wrapper ad could not be resolved to an inline ad.
 */
public class AdResolutionException extends AdException {
    private static final long serialVersionUID = 1L;

    public AdResolutionException(final String message) {
        super(message);
    }

    public AdResolutionException(final Throwable cause) {
        super(cause);
    }
}
