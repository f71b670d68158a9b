// Stand-in for the Bolt HTTP client library (com.amazon.bolthttp): why a request failed, and in which
// part of its run (network exchange with its interceptor, or response handler). Only the members the app calls.
package com.amazon.bolthttp;

import com.amazon.bolthttp.policy.RetryLimitException;

import javax.annotation.Nonnull;

public class BoltException extends Exception {

    public enum Component { NETWORK, RESPONSE_HANDLER }

    private final Component mComponent;
    private final boolean mWasRetryable;

    public BoltException(@Nonnull final Component component, @Nonnull final Throwable cause, final boolean wasRetryable) {
        super(component + " failure: " + cause, cause);
        mComponent = component;
        mWasRetryable = wasRetryable;
    }

    @Nonnull
    public Component getComponent() {
        return mComponent;
    }

    /** The failure itself: the cause, unwrapped from a RetryLimitException when retries ran out. */
    @Nonnull
    public Throwable getComponentCause() {
        final Throwable cause = getCause();
        return cause instanceof RetryLimitException && cause.getCause() != null ? cause.getCause() : cause;
    }

    /** Whether the retry policy counted the failure as retryable (and gave up only on its limits). */
    public boolean wasRetryable() {
        return mWasRetryable;
    }
}
