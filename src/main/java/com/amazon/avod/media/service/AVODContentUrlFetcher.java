/*
 * Resolves the audio and video content URLs for a video specification by turning the requested
 * content session type into a consumption type and a cache flag, then asking the playback
 * resources service client for URLs. getAudioVideoUrls first checks the service config: when the
 * URL override is enabled and the title is a live stream, it returns the configured override URLs
 * without any service call. Otherwise it hands off to the private helper and turns a null result
 * into a ContentException. The helper picks a single audio track id and wraps the service call in
 * a start/stop pair on the media profiler, both using one trace name.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Default implementation of interface {@link ContentUrlFetcher}, which is
 * used by AVOD.
 */
public class AVODContentUrlFetcher implements ContentUrlFetcher {
    /**
     * Sent as the audio track id in place of a single track when a Download consumption lists more
     * than one audio track.
     */
    private static final String FAT_MANIFEST_AUDIO_TRACK_ID = "ALL";

    private final MediaProfiler mMediaProfiler;

    private final GetPlaybackResourcesServiceClient mGetPlaybackResourcesServiceClient;

    private final AVODServiceConfig mAVODServiceConfig;

    /**
     * Constructor for this ContentUrlFetcher
     *
     * @param mediaProfiler MediaProfiler used to profile media playback calls.
     * @param supportEvaluator PlaybackSupportEvaluator used to check if certain features are supported by media player.
     */
    @Inject
    public AVODContentUrlFetcher(final MediaProfiler mediaProfiler,
                                 final PlaybackSupportEvaluator supportEvaluator,
                                 final AdvertisingIdCollector advertisingIdCollector) {
        // The public constructor builds its own service client from the evaluator and the
        // collector, and takes the shared service config singleton; the package-private
        // constructor accepts all three directly.
        this(mediaProfiler,
             new GetPlaybackResourcesServiceClient(supportEvaluator, advertisingIdCollector),
             AVODServiceConfig.getInstance());
    }

    /**
     * Constructor for this ContentUrlFetcher
     */
    AVODContentUrlFetcher(final MediaProfiler mediaProfiler,
                          final GetPlaybackResourcesServiceClient getPlaybackResourcesServiceClient,
                          @Nonnull final AVODServiceConfig avodServiceConfig) {
        mMediaProfiler = mediaProfiler;
        mGetPlaybackResourcesServiceClient = getPlaybackResourcesServiceClient;
        // Only the config is null-checked here; the profiler and the client are stored as given.
        mAVODServiceConfig = Preconditions.checkNotNull(avodServiceConfig, "avodServiceConfig");
    }

    @Override
    @Nonnull
    public AudioVideoUrls getAudioVideoUrls(@Nonnull final VideoSpecification videoSpec,
                                            @Nonnull final ContentSessionType contentSessionType,
                                            @Nullable final String profile, @Nullable PlaybackEventReporter reporter,
                                            @Nullable final RendererSchemeType rendererSchemeType)
            throws ContentException {

        // The override applies only to live streams; on-demand titles always go through the
        // service call, even when the override is enabled.
        if (mAVODServiceConfig.isContentUrlOverrideEnabled() && videoSpec.isLiveStream()) {
            return mAVODServiceConfig.getOverrideContentUrl();
        }

        final AudioVideoUrls urls = getPlaybackResourcesContentUrlSet(
                videoSpec, contentSessionType, profile, reporter, rendererSchemeType);

        // A null from the helper is reported as a SERVICE_ERROR naming the title id, so callers
        // never receive null.
        if (urls != null) {
            return urls;
        } else {
            throw new ContentException(ContentException.ContentError.SERVICE_ERROR,
                    String.format("Received no Content Urls for asin %s", videoSpec.getTitleId()));
        }
    }

    private AudioVideoUrls getPlaybackResourcesContentUrlSet(
            @Nonnull final VideoSpecification videoSpec,
            @Nonnull final ContentSessionType contentSessionType,
            @Nullable final String profile, @Nullable PlaybackEventReporter reporter,
            @Nullable final RendererSchemeType rendererSchemeType) throws ContentException {
        final ConsumptionType consumptionType;
        final boolean useCache;

        // STREAMING maps to Streaming with no cache, DOWNLOAD and PROGRESSIVE_PLAYBACK map to
        // Download with no cache, and CONTENT_CACHE and LIVE_CACHE map to Streaming with the
        // cache. Any other session type throws IllegalStateException.
        switch (contentSessionType) {
            case STREAMING:
                consumptionType = ConsumptionType.Streaming;
                useCache = false;
                break;
            case DOWNLOAD:
            case PROGRESSIVE_PLAYBACK:
                consumptionType = ConsumptionType.Download;
                useCache = false;
                break;
            case CONTENT_CACHE:
            case LIVE_CACHE:
                consumptionType = ConsumptionType.Streaming;
                useCache = true;
                break;
            default:
                throw new IllegalStateException(
                        String.format("Unrecognized ContentSessionType %s", contentSessionType));
        }

        final List<String> audioTrackIds = videoSpec.getAudioTrackIds();
        // The first listed track is treated as primary; an empty list yields null, which becomes
        // an absent Optional below.
        String primaryAudioTrackId = audioTrackIds.size() == 0 ? null : audioTrackIds.get(0);

        // Example: a Download with tracks [a, b] sends "ALL", a Download with [a] sends "a", and a
        // Streaming request with [a, b] sends "a".
        if (consumptionType == ConsumptionType.Download && audioTrackIds.size() > 1) {
            primaryAudioTrackId = FAT_MANIFEST_AUDIO_TRACK_ID;
        }

        final Optional<String> audioTrackId = Optional.fromNullable(primaryAudioTrackId);

        // The profiled span covers only the service call; start and stop use the same trace name
        // so that they pair up.
        mMediaProfiler.start("rtwGetPlaybackResourcesAudioVideoUrls");
        // The profile is forwarded as an Optional, absent when null, and the playback token is
        // taken from the video specification.
        final AudioVideoUrls urls = mGetPlaybackResourcesServiceClient.getUrls(
                videoSpec.getTitleId(),
                audioTrackId,
                useCache,
                consumptionType,
                videoSpec.getContentType(),
                Optional.fromNullable(profile),
                Optional.absent(),
                reporter,
                false,
                rendererSchemeType, videoSpec.getPlaybackToken());
        mMediaProfiler.stop("rtwGetPlaybackResourcesAudioVideoUrls");

        return urls;
    }
}
