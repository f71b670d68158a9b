package com.amazon.avod.media.framework.retry;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Retries an attempt that threw one of the given exception types (or a subtype); any returned
 * value is a success.
 *
 * @param <T> the result type of the call
 */
public class ExceptionBasedRetryPolicy<T> implements RetryPolicy<T> {
    private final ImmutableList<Class<? extends Exception>> mRetriableExceptions;

    public ExceptionBasedRetryPolicy(@Nonnull final Collection<? extends Class<? extends Exception>> retriableExceptions) {
        mRetriableExceptions = ImmutableList.copyOf(Preconditions.checkNotNull(retriableExceptions, "retriableExceptions"));
    }

    @Override
    public boolean shouldRetry(@Nullable final T result, @Nullable final Exception exception) {
        if (exception == null) {
            return false;
        }
        for (final Class<? extends Exception> retriable : mRetriableExceptions) {
            if (retriable.isInstance(exception)) {
                return true;
            }
        }
        return false;
    }
}
