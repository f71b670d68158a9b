package com.amazon.avod.prs;

import javax.annotation.Nonnull;

/**
 * Factory-class used to create instances of a PlaybackResourcesService.
 */
public class GetPlaybackResourcesFactory {

    /**
     * Every call returns a new network-backed instance, and responses are not cached.
     */
    @Nonnull
    public static GetPlaybackResources createNonCachingInstance() {
        return new GetPlaybackResourcesFromNetwork();
    }
}
