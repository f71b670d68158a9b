package com.amazon.avod.media.framework.executors;

import java.util.concurrent.Callable;

/**
 * Work run by a {@link TimeoutScheduledExecutor}.
 */
public final class TimeoutTask {
    private TimeoutTask() {
    }

    /**
     * A callable that may run for at most {@link #getTimeoutInNanos()} once started.
     */
    public interface TimeoutCallable<V> extends Callable<V> {
        /**
         * @return how long the callable may run; 0 or less for no limit.
         */
        long getTimeoutInNanos();

        /**
         * Asks the running callable to give up; called from another thread when it runs too long.
         */
        void onCancel();

        /**
         * Called once the callable's future is done (on success, failure or after a timeout).
         */
        void postRun();
    }
}
