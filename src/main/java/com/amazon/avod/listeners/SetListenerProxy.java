package com.amazon.avod.listeners;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;

/**
 * Base of the listener proxies: keeps a set of listeners, which subclasses call in turn from the
 * listener methods they implement. Listeners may be added and removed from any thread, also while
 * a call is going on.
 *
 * @param <T> the listener type
 */
public abstract class SetListenerProxy<T> {
    private final Set<T> mListeners = new CopyOnWriteArraySet<>();

    public void addListener(@Nonnull final T listener) {
        mListeners.add(Preconditions.checkNotNull(listener, "listener"));
    }

    public void removeListener(@Nonnull final T listener) {
        mListeners.remove(Preconditions.checkNotNull(listener, "listener"));
    }

    /**
     * Removes every listener.
     */
    public void clear() {
        mListeners.clear();
    }

    /**
     * A snapshot of the listeners registered now.
     */
    @Nonnull
    protected ImmutableSet<T> getListeners() {
        return ImmutableSet.copyOf(mListeners);
    }
}
