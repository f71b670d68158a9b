/*
 * Checked exception for failed initialization that pairs a message, and optionally an underlying
 * exception as its cause, with an error code that callers can branch on through getErrorCode.
 */
package com.amazon.avod.core;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Exception thrown when initialization fails, carrying an {@link InitializationErrorCode}.
 */
public class InitializationException extends Exception {
    /**
     * Set once in each constructor after a null check, so getErrorCode never returns null.
     */
    private final InitializationErrorCode mErrorCode;
    
    public InitializationException(@Nonnull final InitializationErrorCode errorCode, @Nonnull final String message) {
        super(message);
        mErrorCode = Preconditions.checkNotNull(errorCode, "errorCode");
    }
    
    public InitializationException(@Nonnull final InitializationErrorCode errorCode, @Nonnull final String message, @Nonnull final Exception cause) {
        super(message, cause);
        mErrorCode = Preconditions.checkNotNull(errorCode, "errorCode");
    }
    
    @Nonnull public InitializationErrorCode getErrorCode() {
        return mErrorCode;
    }
}
