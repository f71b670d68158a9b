// Stand-in for the Bolt HTTP client library (com.amazon.bolthttp): retries a failure of a listed
// exception type while attempts and the time limit last.
package com.amazon.bolthttp.policy.impl;

import java.util.Set;

import javax.annotation.Nonnull;

public class SimpleRetryPolicy {
    public static final long DEFAULT_RETRY_LIMIT_MILLIS = 60_000L;

    private final int mMaxAttempts;
    private final long mRetryLimitMillis;
    private final Set<Class<? extends Exception>> mRetryableExceptions;

    /**
     * @param maxAttempts the most attempts in all (1 = no retry)
     * @param retryLimitMillis no retry is started after this much time since the first attempt
     * @param retryableExceptions failures of these types (or subtypes) are retried
     */
    public SimpleRetryPolicy(final int maxAttempts, final long retryLimitMillis,
            @Nonnull final Set<Class<? extends Exception>> retryableExceptions) {
        mMaxAttempts = maxAttempts;
        mRetryLimitMillis = retryLimitMillis;
        mRetryableExceptions = retryableExceptions;
    }

    protected boolean isRetryableException(final Exception exception) {
        for (final Class<? extends Exception> type : mRetryableExceptions) {
            if (type.isInstance(exception)) {
                return true;
            }
        }
        return false;
    }

    public boolean isRetryable(@Nonnull final Exception exception) {
        return isRetryableException(exception);
    }

    /** Whether attempt number {@code attemptCount} (1-based) may be followed by another. */
    public boolean hasAttemptsLeft(final int attemptCount, final long elapsedMillis) {
        return attemptCount < mMaxAttempts && elapsedMillis < mRetryLimitMillis;
    }
}
