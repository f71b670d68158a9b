package com.amazon.avod.sdk;

/**
 * Exception that will be thrown by {@link Downloads} indicating failure to carry out specified
 * request.
 */
public class OperationFailedException extends Exception {

    /**
     * Constructs new instance with specified root cause.
     *
     * @param throwable for the root cause
     */
    public OperationFailedException(final Throwable throwable) {
        // With only a cause, Throwable sets the message to cause.toString(), or to null when the
        // cause is null.
        super(throwable);
    }

    /**
     * Constructs new instance with specified message.
     *
     * @param message Message describing overall error encountered while processing request.
     */
    public OperationFailedException(final String message) {
        // This is a checked exception, so callers of the declaring methods must catch it or
        // declare it.
        super(message);
    }

    /**
     * Constructs new instance with specified cause and message.
     *
     * @param message Message describing overall error encountered while processing request.
     * @param throwable Root cause of exception
     */
    public OperationFailedException(final String message, final Throwable throwable) {
        // The message and the cause are kept independently. The message is not derived from the
        // cause.
        super(message, throwable);
    }
}
