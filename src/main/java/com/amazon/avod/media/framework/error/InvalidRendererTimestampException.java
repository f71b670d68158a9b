package com.amazon.avod.media.framework.error;

/**
 * Thrown when the renderer reports a last rendered timestamp that cannot be right.
 */
public class InvalidRendererTimestampException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidRendererTimestampException(final String message) {
        super(message);
    }
}
