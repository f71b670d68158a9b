package com.amazon.avod.profile.cache;

import com.amazon.avod.cache.CacheStalenessPolicy;
import com.amazon.avod.cache.CacheUpdatePolicy;
import com.amazon.avod.profile.model.GetProfilesResponse;
import com.amazon.avod.profile.network.GetProfilesRequest;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Used to populate a staleness policy from a {@link GetProfilesResponse}.
 */
class ProfilesCacheStalenessPolicyFactory
        implements CacheStalenessPolicy.Factory<GetProfilesRequest, GetProfilesResponse> {

    /**
     * Always construct a TTL from {@link GetProfilesResponse}
     *
     * @param getProfilesResponse {@link GetProfilesResponse}
     * @return {@link CacheStalenessPolicy}
     */
    @Nonnull
    @Override
    public CacheStalenessPolicy create(@Nonnull final GetProfilesRequest request,
                                       @Nonnull final GetProfilesResponse getProfilesResponse) {
        Preconditions.checkNotNull(getProfilesResponse, "getProfilesResponse");

        // TTL and refresh triggers come from the server response itself. The parser rejects
        // NeverStale on both before this runs, so every cached response can become stale.
        return CacheStalenessPolicy.builder()
                .withTTL(getProfilesResponse.getTTLExpiryEvent())
                .disableTTLPolicy(CacheUpdatePolicy.NeverStale)
                .withTriggers(getProfilesResponse.getCacheRefreshEvents())
                .build();
    }
}
