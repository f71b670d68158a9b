/*
 * Defines a persistent cache of profile lists keyed by GetProfilesRequest. Misses are fetched over
 * the network, stored entries are read back from disk, and a staleness policy is built from each
 * response.
 */
package com.amazon.avod.profile.cache;

import com.amazon.avod.cache.CacheOwner;
import com.amazon.avod.cache.CacheSpec;
import com.amazon.avod.cache.LastAccessedCache;
import com.amazon.avod.core.remotetransform.RemoteTransformDiskRetriever;
import com.amazon.avod.profile.model.GetProfilesResponse;
import com.amazon.avod.profile.network.GetProfilesRequest;
import com.amazon.avod.profile.network.GetProfilesResponseParser;

/** Cache that provides profile information. */
public class ProfilesCache extends LastAccessedCache<GetProfilesRequest, GetProfilesResponse> {

    public ProfilesCache() {
        // The disk retriever gets the same parser class as the network path, so both read one JSON
        // format and pass through the same parse step.
        super(CacheSpec.<GetProfilesRequest, GetProfilesResponse>builder(CacheOwner.PROFILES)
                .withNetworkRetriever(new ProfilesCacheNetworkRetriever())
                .withStalenessPolicyFactory(new ProfilesCacheStalenessPolicyFactory())
                .withDiskRetriever(RemoteTransformDiskRetriever.forParser(new GetProfilesResponseParser()))
                .withLogText("ProfilesCache")
                .usePersistentStorage()
                .build());
    }
}
