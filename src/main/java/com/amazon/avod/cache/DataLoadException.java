package com.amazon.avod.cache;

/**
 * Data could not be loaded, from the network or from disk.
 */
public class DataLoadException extends Exception {
    public DataLoadException(final String message) {
        super(message);
    }

    public DataLoadException(final Throwable cause) {
        super(cause);
    }

    public DataLoadException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
