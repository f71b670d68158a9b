package com.amazon.avod.playback;

/**
 * Thrown when the player is asked for something its current state cannot do.
 */
public class IllegalPlayerStateException extends IllegalStateException {
    public IllegalPlayerStateException(final String message) {
        super(message);
    }
}
