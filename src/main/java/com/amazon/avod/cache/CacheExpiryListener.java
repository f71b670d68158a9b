package com.amazon.avod.cache;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * Any caches that need to listen to refresh triggers should extend
 * this class and register themselves with {@link CacheExpiryTriggerer}.
 */
public abstract class CacheExpiryListener {
    protected final ImmutableSet<TriggerableExpiryEvent> mRefreshEvents;
    
    /**
     * An empty set is rejected with IllegalStateException, since a listener with no events would
     * never be notified.
     */
    public CacheExpiryListener(@Nonnull final ImmutableSet<TriggerableExpiryEvent> refreshEvents) {
        this.mRefreshEvents = Preconditions.checkNotNull(refreshEvents, "refreshEvents");
        Preconditions.checkState(!refreshEvents.isEmpty(), "refreshEvents cannot be empty");
    }
    
    /** Returns the set of refresh events this listener is interested in. */
    @Nonnull
    public ImmutableSet<TriggerableExpiryEvent> getRefreshEvents() {
        return mRefreshEvents;
    }
    
    /**
     * Called when one of the registered refresh events is triggered, so the
     * implementation can respond to the expired cache.
     */
    protected abstract void cacheExpired(@Nonnull final TriggerableExpiryEvent expiryEvent);
}
