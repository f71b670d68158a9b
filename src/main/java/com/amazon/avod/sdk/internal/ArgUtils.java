package com.amazon.avod.sdk.internal;

/**
 * A class containing a set of common utility methods for dealing with arguments.
 */
public final class ArgUtils {

    /**
     * Not instantiable; all members are static.
     */
    private ArgUtils() { }

    /**
     * Verifies that an argument is non-null and throws an exception (including the provided
     * message) if it is.
     *
     * @param arg     the argument to verify
     * @param message the message to include should the argument be null
     * @return the original argument, if non-null
     * @throws IllegalArgumentException if the argument is null
     */
    public static <T> T verifyNotNull(final T arg, final String message) {
        // Only null is rejected; empty strings or collections pass through unchanged.
        if (arg == null) {
            throw new IllegalArgumentException(message);
        }
        return arg;
    }

    /**
     * Checks for an argument being null and substitutes the second argument if so.
     * @param arg the possibly-null argument
     * @param fallback the fallback value to use if the arg is null
     * @return either arg or fallback
     */
    public static <T> T argOrFallback(final T arg, final T fallback) {
        // If both values are null, null is returned.
        return (null == arg) ? fallback : arg;
    }

}
