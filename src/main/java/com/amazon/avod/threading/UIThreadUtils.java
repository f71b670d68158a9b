package com.amazon.avod.threading;

import android.os.Handler;
import android.os.Looper;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Helpers for work that belongs on the UI thread.
 */
public final class UIThreadUtils {
    private UIThreadUtils() {
    }

    /**
     * Reports an exception caught where throwing it would be lost (for example in a finalizer): it
     * is logged here and handed on to the UI thread, where it is thrown if weak crashes are on
     * (see {@link Throwables2#propagateIfWeakMode(Throwable)}).
     */
    public static void reportException(@Nonnull final RuntimeException exception) {
        Preconditions.checkNotNull(exception, "exception");
        DLog.exceptionf(exception, "Exception reported from thread %s", Thread.currentThread().getName());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Throwables2.propagateIfWeakMode(exception);
            }
        });
    }
}
