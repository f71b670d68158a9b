package com.amazon.avod.util;

/**
 * How long to wait between two attempts of something that is retried.
 */
public interface BackoffPolicy {
    /**
     * Waits before the next attempt.
     *
     * @throws InterruptedException if the thread is interrupted while waiting
     */
    void backoff() throws InterruptedException;
}
