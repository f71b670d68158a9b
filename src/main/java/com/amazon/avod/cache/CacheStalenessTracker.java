package com.amazon.avod.cache;

import com.amazon.avod.cache.room.ResponseManifest;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tracks the staleness of one cached response through a ResponseManifest stored in
 * CachePersistence. The manifest starts null, so syncWithPersistence must run before isFresh,
 * setFresh or setStale, all of which dereference it.
 */
class CacheStalenessTracker extends StalenessTracker {

    private final CachePersistence mPersistence;

    /**
     * The specification of the cache that's being tracked for staleness.
     */
    private final CacheSpec mCacheSpec;

    /**
     * Name of the cache that's being tracked for staleness.
     */
    private final String mCacheName;

    /**
     * The request that was made to retrieve the data that's being tracked for staleness.
     */
    private final PrioritizedRequest mRequest;

    /**
     * The staleness policy in effect for the cache that's being tracked for staleness.
     */
    private final CacheStalenessPolicy mPolicy;

    /**
     * The time at which the cache was fetched,
     * to be used to determine if and when the cache has become stale.
     */
    private final long mFetchTimeMillis;

    /**
     * In memory representation of the cache staleness status for the cache.
     * First set when tracker is requested to sync with the persistence layer.
     */
    private ResponseManifest mManifest = null;

    CacheStalenessTracker(
            @Nonnull final CachePersistence persistence,
            @Nonnull final CacheSpec cacheSpec,
            @Nonnull final String cacheName,
            @Nonnull final PrioritizedRequest request,
            @Nonnull final CacheStalenessPolicy policy,
            final long fetchTimeMillis) {
        mPersistence = Preconditions.checkNotNull(persistence, "persistence");
        mCacheSpec = Preconditions.checkNotNull(cacheSpec, "cacheSpec");
        mCacheName = Preconditions.checkNotNull(cacheName, "cacheName");
        mRequest = Preconditions.checkNotNull(request, "request");
        mPolicy = Preconditions.checkNotNull(policy, "policy");
        mFetchTimeMillis = fetchTimeMillis;
    }

    @Override
    void syncWithPersistence() {
        // The persisted manifest is read only once, and later syncs rebuild from the in-memory
        // copy. A response with no persisted manifest starts stale with NeverStale, so it becomes
        // fresh only after setFresh.
        if (mManifest == null) {
            final ResponseManifest persistedResponseManifest = mPersistence.getManifest(mCacheName, getAccountId(), getProfileId());
            mManifest = (persistedResponseManifest != null) ? persistedResponseManifest : ResponseManifest.builder(mCacheName, getAccountId(), getProfileId())
                                                                                                          .setStale(CacheUpdatePolicy.NeverStale, "NewResponse")
                                                                                                          .build();
            DLog.logf("StalenessTracker(%s) loaded %s", mCacheSpec.getLogText(), mManifest);
        }

        // Always update the manifest from the current owner and policy every time we sync.
        mManifest = ResponseManifest.builder(mManifest)
                                    .setOwner(mCacheSpec.getOwner())
                                    .setTriggers(mPolicy.getTriggerPolicies())
                                    .setTtlForNeverStale(mPolicy.getTtlPolicies().get(CacheUpdatePolicy.NeverStale))
                                    .build();

        // Unless the owner allows keeping the data forever, a NeverStale TTL is required.
        if (!mCacheSpec.getOwner().allowKeepForever()) {
            // Runs after the in-memory manifest is rebuilt but before it is persisted, so a
            // failure leaves the new owner and triggers unpersisted.
            Preconditions.checkState(mPolicy.getTtlPolicies().get(CacheUpdatePolicy.NeverStale) != null, "Either NeverStale TTL, or manual cleanup policy " +
                    "implementation is required");
        }

        mPersistence.persistManifest(mManifest);
    }

    @Override
    void setFresh() {
        // Uses the fetch time, not the current time, so TTLs keep counting from when the data was
        // fetched.
        mManifest = ResponseManifest.builder(mManifest)
                                    .setFresh(mFetchTimeMillis)
                                    .build();
        mPersistence.persistManifest(mManifest);
        DLog.logf("StalenessTracker(%s) set fresh - %s", mCacheSpec.getLogText(), mManifest);
    }

    @Nonnull
    String getCacheName() {
        return mCacheName;
    }

    @Nullable
    TokenKey getTokenKeyOrNull() {
        return mRequest.getTokenKeyOrNull();
    }

    @Nonnull
    ImmutableMap<TriggerableExpiryEvent, CacheUpdatePolicy> getExpiryPolicy() {
        return mPolicy.getTriggerPolicies();
    }

    /**
     * Every expired TTL is applied. Because setStale keeps the most restrictive policy, the order
     * of entries doesn't change the result. The manifest is persisted after each expired entry,
     * even when setStale left it unchanged.
     */
    private void setStaleIfTTLTriggered() {
        for (final Map.Entry<CacheUpdatePolicy, Long> ttlPolicy : mPolicy.getTtlPolicies().entrySet()) {
            final Long ttlMillis = ttlPolicy.getValue();
            if (isTtlExpired(ttlMillis)) {
                setStale(ttlPolicy.getKey(), "TTLExpired");
                mPersistence.persistManifest(mManifest);
            }
        }
    }

    @Override
    public boolean isFresh() {
        // Ensure the manifest is in sync with any possible TTL expiration events
        setStaleIfTTLTriggered();

        // The cache is fresh when the manifest has no current update policy.
        return mManifest.getCurrentUpdatePolicy() == null;
    }

    @Nonnull
    @Override
    Optional<Long> getTimeSinceTTLExpiryMillis() {
        // Returns the overrun of the first expired TTL in enum declaration order, not the largest
        // overrun. Example: fetched at 1,000 with a TTL of 500, and now 2,000, gives 500 ms.
        for (Map.Entry<CacheUpdatePolicy, Long> ttlPolicy : mPolicy.getTtlPolicies().entrySet()) {
            final Long ttlMillis = ttlPolicy.getValue();
            if (isTtlExpired(ttlMillis)) {
                return Optional.of((System.currentTimeMillis() - mFetchTimeMillis) - ttlMillis);
            }
        }

        return Optional.absent();
    }

    private boolean isTtlExpired(final Long ttlMillis) {
        // Expiry is strictly after the deadline, so at exactly fetch time plus TTL the entry has
        // not yet expired. A null TTL never expires.
        return ttlMillis != null && (mFetchTimeMillis + ttlMillis) < System.currentTimeMillis();
    }

    @Override
    @Nonnull
    CacheUpdatePolicy getStalenessUpdatePolicy() {
        final ResponseManifest manifest = mManifest;
        Preconditions.checkState(manifest != null && manifest.getCurrentUpdatePolicy() != null,
                "cache staleness tracker must be stale to get cache update policy");
        return manifest.getCurrentUpdatePolicy();
    }

    @Override
    long getFetchTimeMillis() {
        return mFetchTimeMillis;
    }

    /**
     * Record that the service returned a cache refresh event for the configured trigger.
     *
     * @param expiryEvent         The event that happened.
     * Throws {@link IllegalArgumentException} if the expiryEvent given isn't present in the cache in the policy
     */
    void setStale(@Nonnull final TriggerableExpiryEvent expiryEvent) {
        // Only events in the policy's trigger map are accepted. CLEAR_CACHED_DATA is always
        // present because build() adds it.
        Preconditions.checkArgument(mPolicy.getTriggerPolicies().containsKey(expiryEvent),
                "Can't record refresh event for Cache Policy that isn't expecting it.");

        setStale(mPolicy.getTriggerPolicies().get(expiryEvent), "Trigger:" + expiryEvent.getValue());
    }

    /**
     * Set the staleness of the cache in the in-memory manifest, keeping the more restrictive of the
     * existing and the given policy.
     *
     * @param cacheUpdatePolicy to be used when handle CacheResponse
     * @param reason            associated with the staleness of the cache
     */
    void setStale(@Nonnull final CacheUpdatePolicy cacheUpdatePolicy, @Nonnull final String reason) {
        // A null current policy means the manifest is fresh, so the given policy is taken as is.
        final CacheUpdatePolicy existingPolicy = mManifest.getCurrentUpdatePolicy();

        // If there's an existing update policy in place, determine which one needs to be used.
        final CacheUpdatePolicy updatePolicyToUse =
                (existingPolicy != null) ?
                        CacheUpdatePolicy.determineCachePolicyToUse(existingPolicy, cacheUpdatePolicy) :
                        cacheUpdatePolicy;

        // If the new policy is the same as the existing one, don't update the manifest
        if (updatePolicyToUse == existingPolicy) {
            return;
        }

        mManifest = ResponseManifest.builder(mManifest)
                                    .setStale(updatePolicyToUse, reason)
                                    .build();

        DLog.logf("StalenessTracker(%s) updated status - %s", mCacheSpec.getLogText(), mManifest);
    }

    @Nullable
    private String getAccountId() {
        // A request without a token key gives null account and profile ids, and these ids also key
        // the persisted manifest.
        return mRequest.getTokenKeyOrNull() == null ? null : mRequest.getTokenKeyOrNull().getAccountDirectedId();
    }

    @Nullable
    private String getProfileId() {
        return mRequest.getTokenKeyOrNull() == null ? null : mRequest.getTokenKeyOrNull().getProfileDirectedId();
    }
}
