/*
 * Holds the PlaybackResources response for a single request in a ServiceResponseCache. It wires in
 * a network retriever that asks GetPlaybackResources for streaming resources, and a staleness
 * factory that applies a TTL read from PlaybackResourceConfig. load warms the cache, getIfPresent
 * reads only the memory copy, and get may go to the network, with failures reaching the caller as
 * DataLoadException. The retriever refuses any material type other than Feature, Trailer or
 * LiveStreaming by throwing RequestBuildException before it builds any parameters.
 */
package com.amazon.avod.media.service.cache;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.cache.CacheSpec;
import com.amazon.avod.cache.CacheStalenessPolicy;
import com.amazon.avod.cache.CacheUpdatePolicy;
import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.cache.NetworkRetriever;
import com.amazon.avod.cache.ServiceResponseCache;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.service.PlayerResourcesAndParams;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.prs.GetPlaybackResources;
import com.amazon.avod.prs.GetPlaybackResourcesFactory;
import com.amazon.avod.util.CallbackParser;
import com.amazon.bolthttp.BoltException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A cache that holds the resource data for a given title.
 */
public class PlayerResourcesItemCache {

    private static final String CACHE_LOG_TEXT = "PlayerResourcesItemCache:"; //$NON-NLS-1$

    private final ServiceResponseCache<PlayerResourcesCacheRequest, PlaybackResourcesWrapper> mCache;

    /**
     * Initializes a new instance of PlayerResourcesItemCache using the request provided as
     * an identifier.
     */
    PlayerResourcesItemCache(@Nonnull final PlayerResourcesCacheRequest request) {
        // The cache is named after the request's name and bound to this one request. Its log text
        // appends the title id to the fixed prefix.
        mCache = new ServiceResponseCache<>(request.getRequestName(),
                request, CacheSpec.<PlayerResourcesCacheRequest, PlaybackResourcesWrapper>builder()
                                                          .withNetworkRetriever(new PlayerResourcesNetworkRetriever())
                                                          .withStalenessPolicyFactory(new PlayerResourcesStalenessTrackerFactory())
                                                          .withLogText(CACHE_LOG_TEXT + request.getTitleId())
                                                          .build());

    }

    public void load() {
        // PlayerResourcesCache.load calls this right after creating the item and before putting it
        // in the outer cache.
        mCache.warm();
    }

    @Nonnull
    public Optional<PlaybackResourcesWrapper> getIfPresent() {
        // Reads only the memory copy, so it returns absent, without any network call, when nothing
        // has been loaded yet.
        return mCache.getFromMemoryCache();
    }

    @Nonnull
    public PlaybackResourcesWrapper get() throws DataLoadException {
        // Unlike getIfPresent, this may fetch through PlayerResourcesNetworkRetriever when no
        // cached value is usable.
        return mCache.get();
    }

    /**
     * The network retriever which gets data over the network given a content request.
     */
    private static class PlayerResourcesNetworkRetriever extends 
            NetworkRetriever<PlayerResourcesCacheRequest, PlaybackResourcesWrapper> {
        
        /**
         * Resources are only requested for these VideoMaterialTypes; any other type fails the request.
         */
        private static final Set<VideoMaterialType> CACHEABLE_VMT = ImmutableSet.of(VideoMaterialType.Feature, VideoMaterialType.Trailer, VideoMaterialType.LiveStreaming);

        private final GetPlaybackResources mGetPlaybackResources;

        PlayerResourcesNetworkRetriever() {
            // Each retriever, and so each item cache, creates its own GetPlaybackResources through
            // the factory's non-caching method.
            mGetPlaybackResources = GetPlaybackResourcesFactory.createNonCachingInstance();
        }

        @Override
        public PlaybackResourcesWrapper get(@Nonnull final PlayerResourcesCacheRequest request, 
                @Nonnull final Optional<CallbackParser.Callback<PlaybackResourcesWrapper>> callback) 
                throws BoltException, RequestBuildException {
            
            Preconditions.checkNotNull(request, "request"); //$NON-NLS-1$

            final String titleId = request.getTitleId();
            final VideoMaterialType videoMaterialType = request.getVideoMaterialType();
            final String playbackToken = request.getPlaybackToken();
            // The device id is read from MediaSystemSharedDependencies on every fetch, not
            // captured when the retriever is built.
            final String deviceId = MediaSystemSharedDependencies.getInstance().getTerminatorId();

            // For example, a material type outside Feature, Trailer and LiveStreaming throws here,
            // so no PRS call is made and the failure reaches get().
            if (!CACHEABLE_VMT.contains(videoMaterialType)) {
                throw new RequestBuildException(String.format("Not caching PRS response for request: %s", request.toString()));
            }

            // The material type is converted to the players' content type, and the audio track id
            // and playback token are copied from the request. The desired resources set passed
            // below is taken from these params.
            final PlayerResourcesAndParams playerResourcesAndParams =
                    PlayerResourcesAndParams.newInstance(
                        titleId,
                        VideoMaterialTypeUtils.toPlayersContentType(videoMaterialType),
                        null,
                        request.getAudioTrackId(),
                        null,
                        playbackToken,
                        deviceId);
            // Every fetch asks for Streaming consumption with ImmediateConsumption usage.
            return mGetPlaybackResources.get(titleId,
                                             videoMaterialType,
                                             ConsumptionType.Streaming,
                                             ResourceUsage.ImmediateConsumption,
                                             playerResourcesAndParams.getDesiredResourcesSet(), 
                                             playerResourcesAndParams,
                                             null);
        }
    }

    /**
     * A factory for creating staleness policies for PlayerResources
     */
    private static class PlayerResourcesStalenessTrackerFactory 
            implements CacheStalenessPolicy.Factory<PlayerResourcesCacheRequest, PlaybackResourcesWrapper> {
        
        @Override
        public CacheStalenessPolicy create(@Nonnull final PlayerResourcesCacheRequest request, 
                @Nonnull final PlaybackResourcesWrapper wrapper) {
            // The TTL is read again on each create call, so a configuration change applies to
            // responses stored after it.
            final long timeToLiveMillis = PlaybackResourceConfig.getInstance().getPlayerResourcesCacheToLiveTimeMillis();
            return CacheStalenessPolicy.builder()
                .withTTL(timeToLiveMillis, CacheUpdatePolicy.NeverStale)
                .build();
        }
    }
}
