/*
 * Holds one lazily created handler on the main looper, shared by every caller.
 */
package com.amazon.avod.media.framework.platform;

import android.os.Handler;
import android.os.Looper;

import javax.annotation.Nonnull;

/**
 * Shared Android handlers.
 */
public final class Handlers {
    /**
     * Volatile so the double-checked creation below publishes a fully built handler to other
     * threads.
     */
    private static volatile Handler sUIHandler;

    private Handlers() {
    }

    /**
     * @return a handler on the main (UI) thread's looper.
     */
    @Nonnull
    public static Handler getUIHandler() {
        if (sUIHandler == null) {
            synchronized (Handlers.class) {
                // Checked again under the lock so two threads racing here create only one handler.
                if (sUIHandler == null) {
                    sUIHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return sUIHandler;
    }
}
