package com.amazon.avod.media.framework.retry;

import javax.annotation.Nullable;

/**
 * Told of every failed attempt of a {@link RetriableCall} before the next one is made.
 *
 * @param <T> the result type of the call
 */
public interface RetryListener<T> {
    /**
     * @param lastReturnedValue the value the failed attempt returned, if it returned one
     * @param lastException the exception the failed attempt threw, if it threw one
     * @param failedAttempts the number of attempts failed so far
     * @return whether to make another attempt
     */
    RetriableCall.RetryCode onRetry(@Nullable T lastReturnedValue, @Nullable Exception lastException, int failedAttempts);
}
