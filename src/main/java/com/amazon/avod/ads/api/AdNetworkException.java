package com.amazon.avod.ads.api;

/**
 * A network request of the ads library (beacon, wrapper or ad document) failed.
 */
public class AdNetworkException extends AdException {
    private static final long serialVersionUID = 1L;

    public AdNetworkException(final String message) {
        super(message);
    }

    public AdNetworkException(final Throwable cause) {
        super(cause);
    }
}
