package com.amazon.avod.media.framework.event;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A set of listeners that a subclass forwards each callback to, in the order they were added.
 * Subclasses hold the set's lock while they iterate it.
 *
 * @param <T> the listener type
 */
public abstract class EventListenerSet<T> {
    private final Set<T> mListeners = Collections.synchronizedSet(new LinkedHashSet<T>());

    public void addListener(@Nonnull final T listener) {
        mListeners.add(Preconditions.checkNotNull(listener, "listener"));
    }

    public void removeListener(@Nullable final T listener) {
        mListeners.remove(listener);
    }

    public void clear() {
        mListeners.clear();
    }

    /**
     * @return the live, synchronized set of listeners; lock it while iterating
     */
    @Nonnull
    protected Set<T> getListeners() {
        return mListeners;
    }
}
