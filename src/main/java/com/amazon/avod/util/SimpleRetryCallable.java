package com.amazon.avod.util;

import com.amazon.avod.connectivity.ExponentialBackoff;
import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Generic helper class for executing a task (via a delegated Callable) that can be retried with backing-off on exception.
 *
 * First, make a builder instance via builder(), then specify the desired backoff, retry policy, and the number of
 * tries before giving up. Finally, get the built instance and pass it to whichever method requires a Callable.
 *
 * Exceptions are analyzed based on two simple rules:
 * 1.  The task is given up once the maximum number of tries is reached
 * 2.  The specified Retry policy determines whether the exception is retriable or not
 *
 * Example Usage:
 *
 * SimpleRetryCallable.builder(myTask)
 *   .withName("Do Cool Stuff!")
 *   .withExponentialBackoff(10, 100, TimeUnit.MILLISECONDS, 1.5f)
 *   .withRetryPolicy(myRetryPolicy)
 *   .withNumTries(3)
 *   .build();
 *
 * **/
public class SimpleRetryCallable<T> implements Callable<T> {
    private final Callable<? extends T> mTask;
    private final String mName;
    private final BackoffPolicy mBackoffPolicy;
    private final RetryPolicy mRetryPolicy;
    private final int mNumTries;

    public static final RetryPolicy RETRY_ALWAYS = new RetryPolicy() {
        @Override
        public boolean shouldRetry(@Nonnull Exception cause) {
            return true;
        }
    };

    public static interface RetryPolicy {
        boolean shouldRetry(@Nonnull Exception cause);
    }

    @Nonnull
    public static <T> Builder<T> builder(@Nonnull Callable<T> task) {
        return new Builder<T>(task);
    }

    public static class Builder<T> {
        final Callable<T> mTask;
        /**
         * There is no default backoff: build() fails with a NullPointerException unless a backoff
         * has been set.
         */
        @Nullable BackoffPolicy mBackoffPolicy = null;
        @Nonnull RetryPolicy mRetryPolicy = RETRY_ALWAYS;
        @Nonnull String mName;
        int mNumTries = 3;

        Builder(@Nonnull Callable<T> task) {
            mTask = Preconditions.checkNotNull(task, "task");
            mName = task.getClass().getSimpleName();
        }

        /**
         * Set the name used for the SimpleRetryCallable to do a better job of logging
         */
        @Nonnull
        public Builder<T> withName(@Nonnull String name) {
            mName = Preconditions.checkNotNull(name, "name");
            return this;
        }

        /**
         * Sets up a backoff of a constant setting - in other words, constant sleep time after each failed attempt.
         * @param delay the fixed delay
         */
        @Nonnull
        public Builder<T> withConstantBackoff(long delay, @Nonnull TimeUnit units) {
            // The start and max delays are equal and the scaling factor is 1, so every wait is
            // delay. For example, 50 ms gives 50 ms between tries.
            return withExponentialBackoff(delay, delay, units, 1);
        }

        /**
         * Sets up a backoff using the given exponential backoff parameters
         * @param startingDelay The time after the first failed attempt to wait before attempting again
         * @param maxDelay The maximum amount of time to wait between tries, no matter what.
         * @param units The time units used by the starting and max delays
         * @param scalingFactor the scaling factor used to grow future values based on the last delay time
         */
        @Nonnull
        public Builder<T> withExponentialBackoff(long startingDelay, long maxDelay, @Nonnull TimeUnit units, float scalingFactor) {
            // TimeUnit.toMillis truncates, so delays under a millisecond become 0 (500
            // microseconds gives 0 ms).
            return withBackoffPolicy(new ExponentialBackoff(units.toMillis(startingDelay), units.toMillis(maxDelay), scalingFactor));
        }

        /**
         * Sets a custom backoff policy for the retries
         */
        @Nonnull
        public Builder<T> withBackoffPolicy(@Nonnull BackoffPolicy backoffPolicy) {
            mBackoffPolicy = Preconditions.checkNotNull(backoffPolicy, "backoffPolicy");
            return this;
        }

        /**
         * Sets a custom RetryPolicy to be used during execution of a task.
         */
        @Nonnull
        public Builder<T> withRetryPolicy(@Nonnull RetryPolicy retryPolicy) {
            mRetryPolicy = Preconditions.checkNotNull(retryPolicy, "retryPolicy");
            return this;
        }

        /**
         * Indicates the maximum number of times to attempt a task, defaults to 3.
         */
        @Nonnull
        public Builder<T> withNumTries(int tries) {
            mNumTries = Preconditions2.checkPositive(tries, "numTries");
            return this;
        }

        /**
         * Constructs a SimpleRetryCallable according to the parameters set on this builder
         * @return builds a SimpleRetryCallable according to the parameters set on this builder
         */
        @Nonnull
        public SimpleRetryCallable<T> build() {
            return new SimpleRetryCallable<T>(this);
        }
    }

    /**
     * The checks are repeated here because the builder fields are package-private and can be set
     * without the builder methods.
     */
    SimpleRetryCallable(@Nonnull Builder<T> builder) {
        mTask = Preconditions.checkNotNull(builder.mTask, "task");
        mName = Preconditions.checkNotNull(builder.mName, "name");
        mBackoffPolicy = Preconditions.checkNotNull(builder.mBackoffPolicy, "backoffPolicy");
        mRetryPolicy = Preconditions.checkNotNull(builder.mRetryPolicy, "retryPolicy");
        mNumTries = Preconditions2.checkPositive(builder.mNumTries, "numTries");
    }

    /**
     * With mNumTries = n there are at most n attempts and n - 1 backoffs. For n = 3, the task
     * runs, backs off, runs, backs off and runs again. The third failure is rethrown with no
     * backoff after it. A success returns at once.
     */
    @Override
    public T call() throws Exception {
        int tries = 0;
        while (true) {
            tries++;
            try {
                DLog.logf("Attempt #%d: running %s", tries, mName);
                T result = mTask.call();
                DLog.logf("Attempt #%d: success running %s. Returning.", tries, mName);
                return result;
            } catch (InterruptedException e) {
                // This catch precedes the generic one, so an interruption is never passed to the
                // retry policy and is never retried.
                handleInterruptedException(tries, e);
            } catch (Exception e) {
                // The try limit is checked before the policy, so the policy is not consulted on
                // the last attempt.
                if (tries >= mNumTries) {
                    DLog.exceptionf(e, "Attempt #%d: failed running %s. Last attempt; giving up.", tries, mName);
                    throw e;
                }
                if (!mRetryPolicy.shouldRetry(e)) {
                    DLog.exceptionf(e, "Attempt #%d: failed running %s. Retry not allowed; giving up.", tries, mName);
                    throw e;
                }
                DLog.exceptionf(e, "Attempt #%d: failed running %s. Will retry using %s.", tries, mName, mBackoffPolicy);
            }
            // This is reached only after a failed attempt that will be retried.
            try {
                mBackoffPolicy.backoff();
            } catch (InterruptedException e) {
                handleInterruptedException(tries, e);
            }
        }
    }

    private void handleInterruptedException(int tries, InterruptedException e) throws InterruptedException {
        DLog.exceptionf(e, "Attempt #%d: interrupted while running %s. Giving up.", tries, mName);
        // The interrupt status is restored before rethrowing, so code further up the stack still
        // sees that the thread was interrupted.
        Thread.currentThread().interrupt();
        throw e;
    }
}
