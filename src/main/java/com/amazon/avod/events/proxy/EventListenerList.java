package com.amazon.avod.events.proxy;

import android.os.Handler;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The listeners of an {@link EventListenerProxy}. Safe to change while an invocation goes over it.
 *
 * @param <T> the listener interface
 */
class EventListenerList<T> {
    private final CopyOnWriteArrayList<T> mListeners = new CopyOnWriteArrayList<>();

    void add(@Nonnull final T listener) {
        mListeners.addIfAbsent(listener);
    }

    void remove(@Nonnull final T listener) {
        mListeners.remove(listener);
    }

    void clear() {
        mListeners.clear();
    }

    /**
     * Repeats {@code invocation} on every listener: posted to {@code handler}, or on the calling
     * thread when there is no handler.
     */
    void invokeOnEach(@Nonnull final EventInvocation invocation, @Nullable final Handler handler) {
        for (final T listener : mListeners) {
            if (handler == null) {
                invocation.invoke(listener);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        invocation.invoke(listener);
                    }
                });
            }
        }
    }
}
