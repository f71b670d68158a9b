// Stand-in for the Bolt HTTP client library (com.amazon.bolthttp): a retryable failure that its retry
// policy gave up on; the cause is the last failure.
package com.amazon.bolthttp.policy;

public class RetryLimitException extends Exception {
    public RetryLimitException(final String message, final Throwable lastFailure) {
        super(message, lastFailure);
    }
}
