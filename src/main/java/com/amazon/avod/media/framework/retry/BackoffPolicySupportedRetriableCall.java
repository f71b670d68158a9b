/*
 * Wraps a Callable so that the RetryPolicy judges each attempt, the RetryListener may veto further
 * attempts, and waits come from Thread.sleep or a BackoffPolicy. When the final attempt threw,
 * that same exception is rethrown. When it returned a value judged as failed, the call ends in
 * RetryStopException.
 */
package com.amazon.avod.media.framework.retry;

import com.amazon.avod.util.BackoffPolicy;
import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs a call up to 1 + numRetries times. Between attempts the listener is asked whether to go
 * on, then the call waits: the initial delay before the first retry, and afterwards the backoff
 * policy's wait (or the initial delay again when there is no policy).
 *
 * @param <T> the result type of the call
 */
public class BackoffPolicySupportedRetriableCall<T> extends RetriableCall<T> {
    private final Callable<T> mCallable;
    private final RetryPolicy<T> mRetryPolicy;
    private final int mNumRetries;
    private final RetryListener<T> mRetryListener;
    private final int mInitialRetryDelayMillis;
    private final BackoffPolicy mBackoffPolicy;

    public BackoffPolicySupportedRetriableCall(@Nonnull final Callable<T> callable,
                                               @Nonnull final RetryPolicy<T> retryPolicy,
                                               final int numRetries,
                                               @Nonnull final RetryListener<T> retryListener,
                                               final int initialRetryDelayMillis,
                                               @Nullable final BackoffPolicy backoffPolicy) {
        mCallable = Preconditions.checkNotNull(callable, "callable");
        mRetryPolicy = Preconditions.checkNotNull(retryPolicy, "retryPolicy");
        Preconditions.checkArgument(numRetries >= 0, "numRetries must be >= 0");
        mNumRetries = numRetries;
        mRetryListener = Preconditions.checkNotNull(retryListener, "retryListener");
        Preconditions.checkArgument(initialRetryDelayMillis >= 0, "initialRetryDelayMillis must be >= 0");
        mInitialRetryDelayMillis = initialRetryDelayMillis;
        mBackoffPolicy = backoffPolicy;
    }

    @Override
    public T call() throws Exception {
        // Counts only the attempts the policy judged as failed. Starting at 0 means the first
        // failure makes it 1, which selects the initial delay below.
        int failedAttempts = 0;
        while (true) {
            T result = null;
            Exception exception = null;
            try {
                result = mCallable.call();
            } catch (final Exception e) {
                exception = e;
            }
            // An attempt the policy does not retry ends the call. Its exception is rethrown
            // unchanged, or else its value is returned, even if that value is null.
            if (!mRetryPolicy.shouldRetry(result, exception)) {
                if (exception != null) {
                    throw exception;
                }
                return result;
            }
            failedAttempts++;
            // Take numRetries 2: failures 1 and 2 go to the listener, but the third gives up
            // without asking it, because || short-circuits. So the listener is consulted at most
            // numRetries times, and numRetries 0 never consults it.
            if (failedAttempts > mNumRetries
                    || mRetryListener.onRetry(result, exception, failedAttempts) == RetryCode.STOP) {
                if (exception != null) {
                    throw exception;
                }
                throw new RetryStopException(String.format("Gave up after %d failed attempts", failedAttempts));
            }
            // With a policy, three failures wait the initial delay, then backoff(), then give up.
            // Without one, every retry sleeps the initial delay. An InterruptedException from the
            // sleep leaves the call.
            if (failedAttempts == 1 || mBackoffPolicy == null) {
                Thread.sleep(mInitialRetryDelayMillis);
            } else {
                mBackoffPolicy.backoff();
            }
        }
    }
}
