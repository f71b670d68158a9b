package com.amazon.avod.media.service;

/**
 * A {@link PlaybackHealthServiceRequestException} wraps the exception thrown by PlaybackHealthServiceRequest.
 */
public class PlaybackHealthServiceRequestException extends Exception {

    /**
     * Wraps the JSONException raised while building the request JSON.
     */
    public PlaybackHealthServiceRequestException(final Throwable e) {
        super(e);
    }

    /**
     * Used when a required value is absent, such as the marketplace.
     */
    public PlaybackHealthServiceRequestException(String message) {
        super(message);
    }
}
