package com.amazon.avod.cache;

import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.QALog;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Central point for expiring any registered app caches whenever
 * the application state changes in a significant way. Each cache
 * is responsible for registering all of those events which it
 * cares about, at which point its staleness trackers and expiry
 * listeners are notified and the persisted cache state is updated.
 */
public class CacheExpiryTriggerer {
    /**
     * Each map is built on first access; memoize keeps returning the same instance, and the
     * Supplier object itself is the lock guarding that map.
     */
    private final Supplier<TriggerableExpiryEventMap<CacheStalenessTracker>> mCacheStalenessTrackerMap =
            Suppliers.memoize(new Supplier<TriggerableExpiryEventMap<CacheStalenessTracker>>() {
                @Override
                public TriggerableExpiryEventMap<CacheStalenessTracker> get() {
                    return new TriggerableExpiryEventMap<CacheStalenessTracker>();
                }
            });
    private final Supplier<TriggerableExpiryEventMap<CacheExpiryListener>> mCacheExpiryListenerMap =
            Suppliers.memoize(new Supplier<TriggerableExpiryEventMap<CacheExpiryListener>>() {
                @Override
                public TriggerableExpiryEventMap<CacheExpiryListener> get() {
                    return new TriggerableExpiryEventMap<>();
                }
            });
    
    /**
     * Helper class which maintains a mapping of {@link TriggerableExpiryEvent}s to
     * weakly-held object references which need to be called whenever those events
     * happen (currently meaning {@link StalenessTracker}s and {@link CacheExpiryListener}s).
     * Uses a reference queue to ensure that we periodically cleanup GC'ed objects.
     */
    private static class TriggerableExpiryEventMap<T> {
        /**
         * WeakReference compares by identity, so registering the same object twice adds a second
         * entry and it is then notified twice per event.
         */
        private final SetMultimap<TriggerableExpiryEvent, WeakReference<T>> mEventListenerMap =
                Multimaps.synchronizedSetMultimap(HashMultimap.<TriggerableExpiryEvent, WeakReference<T>>create());
        private final ReferenceQueue<T> mReferenceQueue = new ReferenceQueue<T>();
        
        /** Adds this listener to all of the event trigger queues it cares about. */
        private void addEventListenerForEvents(
                @Nonnull final T listener,
                @Nonnull final ImmutableSet<TriggerableExpiryEvent> refreshEvents) {
            for (final TriggerableExpiryEvent event : refreshEvents) {
                // The reference is enqueued on mReferenceQueue once its referent is collected,
                // which is what cleanup drains.
                mEventListenerMap.put(event, new WeakReference<T>(listener, mReferenceQueue));
            }
        }
        
        /** Get all the listeners that are triggered for this event. */
        private Collection<WeakReference<T>> getEventListeners(@Nonnull final TriggerableExpiryEvent refreshEvent) {
            // Returns the multimap's view, not a copy, so it reflects later puts and removes.
            return mEventListenerMap.get(refreshEvent);
        }
        
        /** Basic facility to run from time to time to cleanup eagerly cleared references. */
        private void cleanup() {
            // Drains the queue until poll returns null. A cleared reference is removed under every
            // event type, costing one remove per event per reference, because one listener can be
            // registered under several events.
            while (true) {
                final Reference<? extends T> maybeEvictedObjRef = mReferenceQueue.poll();
                if (maybeEvictedObjRef == null) {
                    break;
                }
                
                // We don't know which event pair the WeakReference belongs to.
                // so we have to go through the fairly small set of all the events types
                // and examine the key-value pairs.
                for (final TriggerableExpiryEvent event : TriggerableExpiryEvent.values()) {
                    mEventListenerMap.remove(event, maybeEvictedObjRef);
                }
            }
        }
    }
    
    private CachePersistence mCachePersistence;
    
    private final InitializationLatch mInitLatch = new InitializationLatch(this);
    
    /**
     * trigger and invalidateCache use mCachePersistence without checking the latch, so initialize
     * must run before either.
     */
    public void initialize(@Nonnull final CachePersistence cachePersistence) {
        mInitLatch.start(30, TimeUnit.SECONDS);
        this.mCachePersistence = cachePersistence;
        mInitLatch.complete();
    }
    
    /** Notifies all cache expiry listeners for the given event. */
    @Deprecated
    public void trigger(@Nonnull final TriggerableExpiryEvent refreshEvent) {
        trigger(refreshEvent, TriggerContext.NO_CONTEXT);
    }
    
    /** Notifies all cache expiry listeners for the given event. */
    public void trigger(
            @Nonnull final TriggerableExpiryEvent refreshEvent,
            @Nonnull final TriggerContext triggerContext) {
        Preconditions.checkNotNull(refreshEvent, "refreshEvent");
        Preconditions.checkNotNull(triggerContext, "context");
        // Profile-scoped events without identity data fail with IllegalArgumentException before
        // anything is logged or notified.
        if (refreshEvent.isScopedToProfile()) {
            // We fail hard if the context has not been set up with identity data
            // for an event scoped to a profile.
            //
            // Events not scoped to a profile notify staleness trackers
            // registered for any user (including the logged out user).
            Preconditions.checkArgument(triggerContext.hasIdentityData(),
                    "identity data required with %s", refreshEvent);
        }
        QALog.newQALog(QALog.QAEvent.TRIGGER_CACHE_EXPIRY)
            .addMetric(QALog.QAMetric.CACHE_EXPIRY_REQUESTED, "Triggering cache expiry for: " + refreshEvent)
            .send();
        
        final TraceKey cacheExpiryTimer = Profiler.beginTrace(Profiler.TraceLevel.INFO, "RefreshTrigger:%s", refreshEvent);
        DLog.logf("ExpiryTriggerer: triggering event %s (will mark all caches tracking this event as stale)", refreshEvent);
        
        // Order: staleness trackers, then persisted state, then expiry listeners; cleanup runs
        // only after all iteration so the multimap is not changed while being walked.
        synchronized (mCacheStalenessTrackerMap) {
            final Collection<WeakReference<CacheStalenessTracker>> stalenessTrackers = mCacheStalenessTrackerMap.get()
                    .getEventListeners(refreshEvent);
            for (final WeakReference<CacheStalenessTracker> stalenessTrackerRef : stalenessTrackers) {
                final CacheStalenessTracker tracker = stalenessTrackerRef.get();
                // Collected references yield null and are skipped; they stay in the map until
                // cleanup removes them.
                if (tracker != null && shouldNotify(tracker, refreshEvent, triggerContext)) {
                    tracker.setStale(refreshEvent);
                }
            }
        }
        
        // Now handle invalidating the cache on disk, and then notify any
        // expiry listeners registered for this event.
        mCachePersistence.triggerEvent(refreshEvent, triggerContext);
        
        synchronized (mCacheExpiryListenerMap) {
            final Collection<WeakReference<CacheExpiryListener>> expiryListeners = mCacheExpiryListenerMap.get()
                    .getEventListeners(refreshEvent);
            for (final WeakReference<CacheExpiryListener> expiryListenerRef : expiryListeners) {
                final CacheExpiryListener expiryListener = expiryListenerRef.get();
                if (expiryListener != null) {
                    expiryListener.cacheExpired(refreshEvent);
                }
            }
        }
        
        synchronized (mCacheStalenessTrackerMap) {
            mCacheStalenessTrackerMap.get().cleanup();
        }
        synchronized (mCacheExpiryListenerMap) {
            mCacheExpiryListenerMap.get().cleanup();
        }
        
        // If a tracker, persistence or listener throws, the trace end and completion log below are
        // skipped.
        Profiler.endTrace(cacheExpiryTimer);
        
        QALog.newQALog(QALog.QAEvent.TRIGGER_CACHE_EXPIRY)
            .addMetric(QALog.QAMetric.CACHE_EXPIRY_COMPLETED, 
                       "Completed cache expiry for: " + refreshEvent + ". Restart application to refresh cache.")
            .send();
    }
    
    /**
     * Events which are scoped to a profile should only notify staleness trackers
     * associated with the given profile.
     */
    boolean shouldNotify(
            @Nonnull final CacheStalenessTracker cacheStalenessTracker,
            @Nonnull final TriggerableExpiryEvent refreshEvent,
            @Nonnull final TriggerContext triggerContext) {
        // For profile-scoped events only an exact token-key match is notified; two null keys count
        // as equal, but a null against a non-null key does not.
        if (refreshEvent.isScopedToProfile()) {
            return Objects.equal(
                    cacheStalenessTracker.getTokenKeyOrNull(), 
                    triggerContext.getTokenKeyOrNull());
        } else {
            return true;
        }
    }
    
    /**
     * Ignores the refresh events and directly invalidates the cache with the given
     * name/tokenKey pair, in memory and in the persisted cache state.
     */
    public void invalidateCache(
            @Nonnull final String name, 
            @Nullable final TokenKey tokenKey,
            @Nonnull final CacheUpdatePolicy updatePolicy) {
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkNotNull(updatePolicy, "updatePolicy");
        QALog.newQALog(QALog.QAEvent.TRIGGER_CACHE_EXPIRY)
            .addMetric(QALog.QAMetric.CACHE_EXPIRY_REQUESTED, "Triggering cache expiry for: " + name)
            .send();
        
        final TraceKey cacheExpiryTimer = Profiler.beginTrace(Profiler.TraceLevel.INFO, "RefreshTrigger:%s", name);
        DLog.logf("ExpiryTriggerer: invalidating (%s, %s) with policy %s", 
                DLog.maskString(name), tokenKey, updatePolicy);
        
        // The reason is "TriggerByName:" followed by the policy's string form, and is shared by
        // the tracker and persistence updates.
        final String reason = String.format("TriggerByName:%s", updatePolicy);
        synchronized (mCacheStalenessTrackerMap) {
            // Only trackers registered for CLEAR_CACHED_DATA are candidates; both name and token
            // key must match, with nulls comparing equal.
            final Collection<WeakReference<CacheStalenessTracker>> stalenessTrackers = mCacheStalenessTrackerMap.get()
                    .getEventListeners(TriggerableExpiryEvent.CLEAR_CACHED_DATA);
            for (final WeakReference<CacheStalenessTracker> stalenessTrackerRef : stalenessTrackers) {
                final CacheStalenessTracker tracker = stalenessTrackerRef.get();
                if (tracker != null 
                        && Objects.equal(tracker.getCacheName(), name) 
                        && Objects.equal(tracker.getTokenKeyOrNull(), tokenKey)) {
                    tracker.setStale(updatePolicy, reason);
                }
            }
        }
        
        // Now handle invalidating the cache on disk, and then notify any
        // expiry listeners registered for clearing cached data.
        mCachePersistence.invalidateEntry(name, tokenKey == null ? null : tokenKey.getAccountDirectedId(), tokenKey == null ? null : tokenKey.getProfileDirectedId(), updatePolicy, reason);
        
        // Every CLEAR_CACHED_DATA listener is notified, not only those for the named cache.
        synchronized (mCacheExpiryListenerMap) {
            final Collection<WeakReference<CacheExpiryListener>> expiryListeners = mCacheExpiryListenerMap.get()
                    .getEventListeners(TriggerableExpiryEvent.CLEAR_CACHED_DATA);
            for (final WeakReference<CacheExpiryListener> expiryListenerRef : expiryListeners) {
                final CacheExpiryListener expiryListener = expiryListenerRef.get();
                if (expiryListener != null) {
                    expiryListener.cacheExpired(TriggerableExpiryEvent.CLEAR_CACHED_DATA);
                }
            }
        }
        
        synchronized (mCacheStalenessTrackerMap) {
            mCacheStalenessTrackerMap.get().cleanup();
        }
        synchronized (mCacheExpiryListenerMap) {
            mCacheExpiryListenerMap.get().cleanup();
        }
        
        Profiler.endTrace(cacheExpiryTimer);
        
        QALog.newQALog(QALog.QAEvent.TRIGGER_CACHE_EXPIRY)
            .addMetric(QALog.QAMetric.CACHE_EXPIRY_COMPLETED, "Completed cache expiry for: " + name)
            .send();
    }
    
    /** Registers an object which checks if a cache is stale.  By registering a cache staleness tracker, 
     * the trigger and listener maps will weakly hold a reference to the staleness tracker for
     * each event that should mark the cache stale.
     */
    public void registerTracker(@Nonnull final StalenessTracker stalenessTracker) {
        // If castTo yields null, the tracker is not registered and no error is raised.
        final CacheStalenessTracker cacheStalenessTracker = CastUtils.castTo(stalenessTracker, CacheStalenessTracker.class);
        if (cacheStalenessTracker == null) {
            return;
        }
        synchronized (mCacheStalenessTrackerMap) {
            // The events come from the keys of the tracker's expiry policy.
            mCacheStalenessTrackerMap.get()
                    .addEventListenerForEvents(cacheStalenessTracker, cacheStalenessTracker.getExpiryPolicy().keySet());
        }
    }
    
    /**
     * Registers an object which performs any actions needed in response to a cache expiry.
     * By registering a listener, the trigger and listener maps will weakly hold a reference
     * to the listener for each event marked in its refresh event set.
     */
    public void registerListener(@Nonnull final CacheExpiryListener expiryListener) {
        // Only weak references are kept; the caller must hold a strong reference or the listener
        // is dropped after garbage collection.
        synchronized (mCacheExpiryListenerMap) {
            mCacheExpiryListenerMap
                .get()
                .addEventListenerForEvents(expiryListener, expiryListener.getRefreshEvents());
        }
    }
}
