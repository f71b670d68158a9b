package com.amazon.avod.cache;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * The policy for any given cache that defines:
 *  <ul>
 *      <li>What event triggers a cache to become stale</li>
 *      <li>How cache refreshes should be triggered (stale cache update policy)</li>
 *      <li>The Time-To-Live duration for cache to become stale</li>
 *  </ul>
 *
 *  Each cache (defined by {@link CacheSpec} object) has associated {@link #getTriggerPolicies()}, and
 *  {@link #getTtlPolicies()}, which in turn allows each cache to support multiple ways of staleness tracking.
 */
public class CacheStalenessPolicy {

    /**
     * Creates concrete policy (based on {@link PrioritizedRequest} and the response) that
     * caches will use to track staleness.
     */
    public interface Factory <Request extends PrioritizedRequest, Response> {
        /**
         * A cache staleness policy factory, that creates concrete policy based on the given
         * request and response objects.
         *
         * The resulting policy is then used to determine whether cache has since become stale.
         */
        @Nonnull
        CacheStalenessPolicy create(@Nonnull Request request, @Nonnull Response response);
    }

    /**
     * Map of trigger events to the {@link CacheUpdatePolicy} the cache becomes stale with when the event occurs.
     */
    private final ImmutableMap<TriggerableExpiryEvent, CacheUpdatePolicy> mTriggerPolicies;

    /**
     * Map of Time-To-Live for each type of {@link CacheUpdatePolicy}.
     */
    private final ImmutableMap<CacheUpdatePolicy, Long> mTtlPolicies;

    /**
     * Copies the builder's maps, so changing the builder after build() never alters an existing
     * policy. ImmutableMap.copyOf keeps the EnumMap order, so both maps iterate in enum
     * declaration order.
     */
    private CacheStalenessPolicy(@Nonnull final Builder builder) {
        Preconditions.checkNotNull(builder, "builder");
        mTriggerPolicies = ImmutableMap.copyOf(builder.mTriggerPolicies);
        mTtlPolicies = ImmutableMap.copyOf(builder.mTtlPolicies);
    }

    /**
     * A map of {@link TriggerableExpiryEvent} that will force potentially stale caches to
     * use a specific {@link CacheUpdatePolicy}. If a cache has more than one trigger, the most
     * restrictive policy will be used.
     */
    @Nonnull
    public ImmutableMap<TriggerableExpiryEvent, CacheUpdatePolicy> getTriggerPolicies() {
        return mTriggerPolicies;
    }

    /**
     * A map of {@link CacheUpdatePolicy CacheUpdatePolicies} that specifies a TTL for
     * each {@link CacheUpdatePolicy}.
     */
    @Nonnull
    public ImmutableMap<CacheUpdatePolicy, Long> getTtlPolicies() {
        return mTtlPolicies;
    }

    /**
     * Returns a builder for the cache staleness policy.
     */
    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for creating cache staleness policy object.
     */
    public static class Builder {
        private final Map<CacheUpdatePolicy, Long> mTtlPolicies = new EnumMap<>(CacheUpdatePolicy.class);
        private final Map<TriggerableExpiryEvent, CacheUpdatePolicy> mTriggerPolicies = new EnumMap<>(TriggerableExpiryEvent.class);

        /**
         * Every builder starts with these two entries. Callers replace them with withTrigger or
         * withTTL for the same key, or drop the TTL with disableTTLPolicy. Dropping the NeverStale
         * TTL makes CacheStalenessTracker.syncWithPersistence throw unless the cache owner allows
         * keeping data forever.
         */
        Builder() {
            // Defaults: NeverStale on FORCE_SYNC, and a 30 day NeverStale TTL
            this.withTrigger(TriggerableExpiryEvent.FORCE_SYNC, CacheUpdatePolicy.NeverStale);
            // 30 days is 2,592,000,000 ms.
            this.withTTL(TimeUnit.DAYS.toMillis(30), CacheUpdatePolicy.NeverStale);
        }

        /**
         * Indicate that a {@link CacheUpdatePolicy} should be used after a set period of time.
         *
         * @param event TTL expiry data (time to live, and the cache update policy to use for the time to live expiry).
         */
        @Nonnull
        public Builder withTTL(@Nonnull final TTLExpiryEvent event) {
            // There is one TTL per policy, so a second call for the same policy replaces the
            // earlier TTL.
            mTtlPolicies.put(event.getUpdatePolicy(), event.getTTLMillis());

            return this;
        }

        /**
         * Indicate that a {@link CacheUpdatePolicy} should be used after a set period of time.
         *
         * @param policy to be used when handle CacheResponse
         * @param ttlMillis time to live since last fetch before adopting the cache update policy.
         */
        @Nonnull
        public Builder withTTL(@Nonnegative final long ttlMillis, @Nonnull final CacheUpdatePolicy policy) {
            // Follows the same overwrite rule as withTTL(TTLExpiryEvent).
            mTtlPolicies.put(policy, ttlMillis);

            return this;
        }

        /**
         * Don't automatically mark the cache stale when some period of time passes
         *
         * @param cacheUpdatePolicy The cache policy to remove. If the policy is not set, this call is a noop.
         */
        public Builder disableTTLPolicy(@Nonnull final CacheUpdatePolicy cacheUpdatePolicy) {
            mTtlPolicies.remove(cacheUpdatePolicy);
            return this;
        }

        /**
         * Tells a cache to use the given cache update policy when an event is received. There can only be one
         * policy per cache event, so this call will overwrite any existing policies for the given event.
         *
         * @param event             the expiry event to trigger the update
         * @param cacheUpdatePolicy the policy to use when the event is received
         */
        @Nonnull
        public Builder withTrigger(@Nonnull final TriggerableExpiryEvent event, @Nonnull final CacheUpdatePolicy cacheUpdatePolicy) {
            // EnumMap rejects null keys, and these checks give that failure a named message. They
            // also keep a null policy out of the map.
            mTriggerPolicies.put(Preconditions.checkNotNull(event, "event"), Preconditions.checkNotNull(cacheUpdatePolicy, "cacheUpdatePolicy"));
            return this;
        }

        /**
         * A list of cache expiry events and how to handle them. New callers
         * should consider using individual {@link #withTrigger(TriggerableExpiryEvent, CacheUpdatePolicy)} instead.
         *
         * Note that only one policy per event can be used, and it happens to be the policy specified by last value in the list of event. All prior values of
         * policy for the given event specified in the provided event list will be silently discarded.
         *
         * @param events A list
         */
        @Nonnull
        public Builder withTriggers(@Nonnull final ImmutableList<CacheRefreshEvent> events) {
            // An empty list leaves the triggers unchanged. Entries are applied in list order, so a
            // later entry for the same event wins.
            Preconditions.checkNotNull(events, "events");
            Iterator<CacheRefreshEvent> iterator = events.iterator();

            while (iterator.hasNext()) {
                CacheRefreshEvent event = iterator.next();
                mTriggerPolicies.put(event.getExpiryEvent(), event.getUpdatePolicy());
            }

            return this;
        }

        /**
         * Makes a {@link CacheStalenessPolicy} from the current state of the {@link Builder}
         *
         * @return The newly created CacheStalenessPolicy object.
         */
        @Nonnull
        public CacheStalenessPolicy build() {
            // Applied on every build, after all caller settings, so CLEAR_CACHED_DATA always maps
            // to NeverStale whatever was configured. Calling build() again is harmless.
            withTrigger(TriggerableExpiryEvent.CLEAR_CACHED_DATA, CacheUpdatePolicy.NeverStale);

            return new CacheStalenessPolicy(this);
        }
    }
}
