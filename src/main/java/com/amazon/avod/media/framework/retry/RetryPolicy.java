package com.amazon.avod.media.framework.retry;

import javax.annotation.Nullable;

/**
 * Decides whether the outcome of an attempt of a {@link RetriableCall} is a failure worth retrying.
 *
 * @param <T> the result type of the call
 */
public interface RetryPolicy<T> {
    /**
     * @param result the value the attempt returned (null if it threw)
     * @param exception the exception the attempt threw (null if it returned)
     * @return true if the attempt failed and may be retried
     */
    boolean shouldRetry(@Nullable T result, @Nullable Exception exception);
}
