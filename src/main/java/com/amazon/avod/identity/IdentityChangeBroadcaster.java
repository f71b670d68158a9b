package com.amazon.avod.identity;

import com.amazon.avod.identity.internal.IdentityChangeEvent;
import com.amazon.avod.identity.internal.PersistenceStore;
import com.google.common.base.Preconditions;

import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;

/**
 * Holds the {@link IdentityChangeListener}s and hands each identity change event to them.
 */
public class IdentityChangeBroadcaster {
    private final CopyOnWriteArraySet<IdentityChangeListener> mListeners = new CopyOnWriteArraySet<>();

    public void addListener(@Nonnull final IdentityChangeListener listener) {
        mListeners.add(Preconditions.checkNotNull(listener, "listener"));
    }

    /**
     * Notifies every registered listener of the event, in the order they were added.
     */
    public void notifyIdentityChange(@Nonnull final IdentityChangeEvent event,
            @Nonnull final HouseholdInfo currentHousehold,
            @Nonnull final PersistenceStore.IdentityPersistenceData persistedData) {
        Preconditions.checkNotNull(event, "event").notifyIdentityChangeListeners(mListeners, currentHousehold, persistedData);
    }
}
