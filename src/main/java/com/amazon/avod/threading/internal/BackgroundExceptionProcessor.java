package com.amazon.avod.threading.internal;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

/**
 * A task submitted to an executor runs inside a {@link Future}, which keeps the task's exception
 * until someone calls get(); a background task whose result nobody reads would fail silently. The
 * executors pass each finished task here so that such a failure is reported.
 */
final class BackgroundExceptionProcessor {
    private static final String TAG = "AmazonVideo.background";

    private BackgroundExceptionProcessor() {
    }

    static void handleBackgroundExceptionIfNecessary(@Nullable final Runnable runnable) {
        if (!(runnable instanceof Future) || !((Future<?>) runnable).isDone()) {
            return;
        }
        try {
            ((Future<?>) runnable).get();
        } catch (final CancellationException e) {
            // cancelled on purpose: nothing to report
        } catch (final ExecutionException e) {
            final Throwable cause = e.getCause() == null ? e : e.getCause();
            DLog.exceptionf(cause, "Background task %s failed", runnable);
            Throwables2.propagateIfWeakMode(TAG, cause);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
