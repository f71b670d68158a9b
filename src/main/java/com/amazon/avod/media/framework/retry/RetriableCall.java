package com.amazon.avod.media.framework.retry;

import java.util.concurrent.Callable;

/**
 * A {@link Callable} that runs another call again after a failed attempt, as its retry policy and
 * listener decide.
 *
 * @param <T> the result type of the call
 */
public abstract class RetriableCall<T> implements Callable<T> {
    /**
     * Whether another attempt is made after a failed one.
     */
    public enum RetryCode {
        CONTINUE,
        STOP
    }
}
