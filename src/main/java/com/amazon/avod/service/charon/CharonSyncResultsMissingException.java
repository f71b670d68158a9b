package com.amazon.avod.service.charon;

/**
 * Thrown when a sync response has no "results" list.
 */
public class CharonSyncResultsMissingException extends Exception {
    private static final long serialVersionUID = 1L;

    public CharonSyncResultsMissingException(final String message) {
        super(message);
    }
}
