/*
 * Turns a PlaybackUrls response, together with optional settings and title rendition data, into
 * one AudioVideoUrls. Each url set adds an entry, keyed by its own urlSetId, to two maps: one
 * holds its failover targets and the other holds a ContentUrl built from its manifest. Live stream
 * ids are collected along the way, and all three collections go to a FailoverManager, which
 * supplies the ordered content url list. Audio tracks are mapped by WireTypeToAudioTrackMetadata,
 * and settings are delegated to PlaybackSettingsTransformer. When request and response logging is
 * on, the raw response is written to external storage on a single-thread executor. A missing
 * required field gives null.
 */
package com.amazon.avod.playbackresource;

import android.os.Environment;

import com.amazon.atvplaybackoptimizationservice.SettingsResponse;
import com.amazon.atvplaybackresource.ResponseTitleRendition;
import com.amazon.avod.config.HttpClientConfig;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContiguityType;
import com.amazon.avod.content.urlvending.FailoverInfo;
import com.amazon.avod.content.urlvending.FailoverManager;
import com.amazon.avod.content.urlvending.FailoverMode;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.content.urlvending.FragmentRepresentation;
import com.amazon.avod.content.urlvending.ReturnedTitleRendition;
import com.amazon.avod.content.urlvending.SubtitleRepresentation;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.urlvending.AudioTrackMetadata;
import com.amazon.urlvending.Failover;
import com.amazon.urlvending.ManifestUrl;
import com.amazon.urlvending.PlaybackUrlSet;
import com.amazon.urlvending.PlaybackUrls;
import com.amazon.urlvending.Urls;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.google.common.io.Closer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Transforms playbackUrls wire type objects into {@link AudioVideoUrls}.
 */
public class PlaybackUrlsTransformer {
    
    /**
     * Supplies the title and content ids used for the log file name and the encode id.
     */
    private final ReturnedTitleRenditionTransformer mReturnedTitleRenditionTransformer;
    private final PlaybackSettingsTransformer mPlaybackSettingsTransformer;
    private final HttpClientConfig mHttpClientConfig;
    private final ExecutorService mExecutorService;
    
    private static final String SEPARATOR = "_";
    
    /**
     * A pool of one thread makes queued log writes run one after another and keeps file output off
     * the caller's thread.
     */
    public PlaybackUrlsTransformer() {
        this(new ReturnedTitleRenditionTransformer(), 
                new PlaybackSettingsTransformer(), 
                HttpClientConfig.getInstance(), 
                ExecutorBuilder.newBuilderFor(PlaybackUrlsTransformer.class)
                        .withFixedThreadPoolSize(1).build());
    }
    
    /**
     * Package-private so collaborators and the executor can be injected instead of the defaults.
     */
    PlaybackUrlsTransformer(@Nonnull final ReturnedTitleRenditionTransformer
            returnedTitleRenditionTransformer,
            @Nonnull final PlaybackSettingsTransformer playbackSettingsTransformer,
            @Nonnull final HttpClientConfig httpClientConfig,
            @Nonnull final ExecutorService executorService) {
        mReturnedTitleRenditionTransformer = 
                Preconditions.checkNotNull(returnedTitleRenditionTransformer, 
                        "returnedTitleRenditionTransformer");
        mPlaybackSettingsTransformer = 
                Preconditions.checkNotNull(playbackSettingsTransformer, 
                        "playbackSettingsTransformer");
        mHttpClientConfig = Preconditions.checkNotNull(httpClientConfig, "httpClientConfig");
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
    }
    
    /**
     * Transforms playbackUrls wire type objects into {@link AudioVideoUrls}.
     * Returns null if the response is incomplete or yields no content urls.
     */
    @Nullable
    public AudioVideoUrls transform(@Nonnull final Optional<PlaybackUrls> playbackUrls,
                                    @Nonnull final Optional<SettingsResponse> settingsResponse,
                                    @Nonnull final Optional<ResponseTitleRendition> responseTitleRendition) {
        try {
            // Guava's get throws IllegalStateException when the response is absent; the catch at
            // the end turns that into a null result.
            final PlaybackUrls playbackUrlsResponse = playbackUrls.get();
            // Absent becomes "", so the cacheKey passed to constructEncodeId is never null.
            final String cacheKey = playbackUrlsResponse.cacheKey.or("");
            final String defaultUrlSetId = playbackUrlsResponse.defaultUrlSetId.get();

            // Only the values are iterated; each set's id comes from its own urlSetId field, not
            // from this map's key.
            final ImmutableMap<String, PlaybackUrlSet> playbackUrlSetMap = playbackUrlsResponse.urlSets.get();

            // Create a map for failover info by urlSetId
            // Example of key: video_1_widevine
            // Each key maps to a valueMap which is a map of failover mappings
            final Map<String, Map<FailoverType, FailoverInfo>> failoverInfoMapByUrlSetId = new HashMap<>();

            // Create a map for ContentURL by urlSetId ("video_1_widewine")
            final Map<String, ContentUrl> contentUrlMapByUrlSetId = new HashMap<>();

            // Create a set for live stream id.
            final Set<String> streamIds = Sets.newHashSet();
            
            // Populate the two maps we have
            for (PlaybackUrlSet singlePlaybackUrlSet : playbackUrlSetMap.values()) {

                // Get the failover info string
                final ImmutableMap<String, Failover> failoverMap =
                        singlePlaybackUrlSet.failover.get();

                // Create failover info
                final Map<FailoverType, FailoverInfo> singleFailoverInfoMap =
                        new HashMap<>();

                // Each entry maps a failover type string to the target url set and its mode; an
                // absent mode or target id aborts the whole transform.
                for (final Map.Entry<String, Failover> failoverEntry : failoverMap.entrySet()) {
                    final String failoverTypeKey = failoverEntry.getKey();
                    final Failover failoverValue = failoverEntry.getValue();
                    final FailoverMode failoverMode = FailoverMode.fromModeString(failoverValue.mode.get());
                    final String failoverUrlSetId = failoverValue.urlSetId.get();

                    final FailoverInfo failoverInfo = new FailoverInfo(failoverUrlSetId, failoverMode);
                    final FailoverType failoverType = FailoverType.forValue(failoverTypeKey);

                    singleFailoverInfoMap.put(failoverType, failoverInfo);
                }

                // Populate failover info map
                final String urlSetId = singlePlaybackUrlSet.urlSetId.get();
                // If two sets carry the same urlSetId, the later one replaces the earlier in both
                // maps.
                failoverInfoMapByUrlSetId.put(urlSetId, singleFailoverInfoMap);

                // Create ContentURl App Type
                final Urls urls = singlePlaybackUrlSet.urls.get();
                final ManifestUrl manifestUrl = urls.manifest.get();

                final String cdn = manifestUrl.cdn.or("");
                final String drm = manifestUrl.drm.or("");
                final String streamingTechnology = manifestUrl.streamingTechnology.or("");
                final String manifestUrlString = manifestUrl.url.get();
                final String adsTrackingEndpoint = urls.adsTrackingEndpoint.orNull();
                // Duration is treated as seconds and converted below; for example 90 becomes 90000
                // ms, and an absent duration becomes 0.
                final long duration = manifestUrl.duration.or(0L);
                // A new formatter is built for each set, and it reads times as UTC because the
                // pattern has no zone field. DateFormat.parse(String) needs only a parsable
                // prefix, so trailing text after the seconds is ignored.
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                final String startTimeStr = manifestUrl.startTime.or("");
                // -1 marks both an absent start time and one that failed to parse, so consumers
                // cannot tell the two apart.
                long startTime = -1;
                if (!startTimeStr.isEmpty()) {
                    try {
                        startTime = dateFormat.parse(startTimeStr).getTime();
                    } catch (final ParseException e) {
                        DLog.warnf("Cannot get time from string %s. Using -1 to indicate no start time", startTimeStr);
                    }
                }
                final String contiguityType = manifestUrl.contiguityType.or("");
                final String fragmentRepresentation = manifestUrl.fragmentRepresentation.or("");
                final String subtitleRepresentation = manifestUrl.subtitleRepresentation.or("");
                final String streamId = manifestUrl.livePlaybackStreamId.or("");
                final String origin = manifestUrl.origin.or("");
                
                final ContentUrl contentUrl =
                        new ContentUrl(
                                manifestUrlString,
                                urlSetId,
                                cdn,
                                drm,
                                streamingTechnology,
                                adsTrackingEndpoint,
                                ContiguityType.forValue(contiguityType),
                                FragmentRepresentation.forValue(fragmentRepresentation),
                                SubtitleRepresentation.forValue(subtitleRepresentation),
                                streamId,
                                TimeUnit.SECONDS.toMillis(duration),
                                startTime,
                                origin);
                // streamId comes from or(""), so this is always true, and a set with no live
                // stream id adds "" to the set.
                if (streamId != null) {
                    streamIds.add(streamId);
                }
                
                contentUrlMapByUrlSetId.put(urlSetId, contentUrl);
            }
            
            final ReturnedTitleRendition returnedTitleRendition = mReturnedTitleRenditionTransformer
                    .transform(responseTitleRendition);

            // The audio track list is required; if it is absent, the transform returns null.
            final ImmutableList<AudioTrackMetadata> audioTrackMetadataList = playbackUrlsResponse.audioTracks.get();
            final ImmutableList<com.amazon.avod.content.urlvending.AudioTrackMetadata> appAudioTrackMetadataList = FluentIterable
                .from(audioTrackMetadataList)
                .transform(new WireTypeToAudioTrackMetadata(playbackUrlsResponse.defaultAudioTrackId.or(""),
                                                            audioTrackMetadataList.size()))
                .filter(Predicates.notNull())
                .toList();

            // The log task captures the response object and runs later on the executor, so the
            // write may finish after transform has returned.
            if (mHttpClientConfig.isRequestResponseLoggingEnabled()) {
                mExecutorService.execute(
                        new PlaybackUrlsLogger(returnedTitleRendition.getTitleId(), playbackUrlsResponse));
            }

            // Create encode id from the content id and the cache key.
            final String encodeId = constructEncodeId(returnedTitleRendition.getContentId(),
                                                      cacheKey);

            // Receives the mutable HashMaps built above directly.
            final FailoverManager failoverManager =
                    new FailoverManager(defaultUrlSetId,
                                        contentUrlMapByUrlSetId,
                                        failoverInfoMapByUrlSetId,
                                        streamIds);

            final ImmutableList<ContentUrl> appContentUrlList = 
                    failoverManager.getOrderedContentUrlListForSeamlessFailovers();

            // PlaybackSettingsTransformer returns an empty map instead of throwing, so bad
            // settings never make this method return null.
            final Map<String, String> appPlaybackSettings = mPlaybackSettingsTransformer
                    .transform(settingsResponse);
            // Null signals that the failover ordering produced no usable content url.
            return appContentUrlList.isEmpty() ? null 
                    : new AudioVideoUrls(appContentUrlList, appAudioTrackMetadataList,
                            encodeId, appPlaybackSettings, failoverManager, returnedTitleRendition);
        } catch (final IllegalStateException e) {
            DLog.exceptionf(e, "Unable to transform PlaybackUrls response to AudioVideoUrls");
            return null;
        }
    }

    // Creates encodeId = contentId + "_" + cacheKey, If no contentId or no cacheKey is specified
    // these would be treated as the empty string while constructing encodeId.
    // Returns null if both contentId and cacheKey are null.
    private String constructEncodeId(@Nullable final String contentId,
                                     @Nullable final String cacheKey) {
        // Return null if neither contentId nor cacheKey is available.
        if (contentId == null && cacheKey == null) {
            return null;
        }
        
        final StringBuilder encodeIdBuilder = new StringBuilder();
        encodeIdBuilder.append(contentId == null ? "" : contentId);
        // The separator is added only when a cacheKey is present: "c1" and "k" give "c1_k", a null
        // contentId with "k" gives "_k", and "c1" with a null cacheKey gives "c1".
        encodeIdBuilder.append(cacheKey == null ? "" : SEPARATOR + cacheKey);
        
        return encodeIdBuilder.toString();
    }

    /*
     * Maps PlaybackUrls AudioTrackMetadata Wire Type to AudioVideoUrls AudioTrackMetadata App Type.
     */
    private static class WireTypeToAudioTrackMetadata
            implements Function<AudioTrackMetadata, com.amazon.avod.content.urlvending.AudioTrackMetadata> {
        /**
         * Holds "" when the response named no default track.
         */
        private final String mDefaultAudioTrackId;
        /**
         * Size of the whole wire list, taken before nulls are filtered out.
         */
        private final int mAudioTrackMetadataListLength;

        WireTypeToAudioTrackMetadata(@Nonnull final String defaultAudioTrackId,
                                     final int audioTrackMetadataListLength) {
            mDefaultAudioTrackId = defaultAudioTrackId;
            mAudioTrackMetadataListLength = audioTrackMetadataListLength;
        }

        @Nullable
        @Override
        public com.amazon.avod.content.urlvending.AudioTrackMetadata apply(
                @Nonnull final AudioTrackMetadata audioTrackMetadata) {
            Preconditions.checkNotNull(audioTrackMetadata,
                                       "item from ImmutableList should not be null");

            return new com.amazon.avod.content.urlvending.AudioTrackMetadata(
                audioTrackMetadata.audioTrackId.or(""),
                audioTrackMetadata.trackGroupId.or(""),
                audioTrackMetadata.displayName.or(""),
                audioTrackMetadata.languageCode.or(""),
                isDefaultAudioTrack(audioTrackMetadata.audioTrackId.or("")),
                audioTrackMetadata.audioSubtype.or(""),
                audioTrackMetadata.index.or(""));
        }

        /*
         * Check to see if the current AudioTrackMetadata is a default AudioTrackMetadata.
         * A single audio track in the list is always the default; otherwise the track is
         * the default if its id matches the default audio track id.
         */
        private boolean isDefaultAudioTrack(@Nonnull final String audioTrackId) {
            // With exactly one track it is default even if its id differs from the default id.
            if (mAudioTrackMetadataListLength == 1) {
                return true;
            }

            // Empty ids never match.
            if (mDefaultAudioTrackId.isEmpty() || audioTrackId.isEmpty()) {
                return false;
            }

            // For example, with tracks "a1" and "a2" and default id "a2", only "a2" is marked
            // default; with no default id, no track in a multi-track list is.
            return audioTrackId.equals(mDefaultAudioTrackId);
        }
    }

    /*
     * Writes the PlaybackUrls object to external storage for inspection.
     * This class is defined as a static nested class so that it may be used to
     * have tasks enqueued after a transformation.
     */
    private static class PlaybackUrlsLogger implements Runnable {
        private final String mTitleId;
        private final PlaybackUrls mPlaybackUrls;
        /**
         * Output goes to the external storage root as the title id plus this suffix, for example
         * "T1_playbackUrls.txt".
         */
        private static final String PLAYBACK_URLS_LOG_FILE = "_playbackUrls.txt";

        PlaybackUrlsLogger(@Nonnull final String titleId,
                           @Nonnull final PlaybackUrls playbackUrls) {
            mTitleId = Preconditions.checkNotNull(titleId, "titleId");
            mPlaybackUrls = Preconditions.checkNotNull(playbackUrls, "playbackUrls");
        }

        @Override
        public void run() {
            // The Closer closes the stream in the finally block even when opening or writing
            // throws.
            final Closer resourceCloser = Closer.create();

            try {
                final String fileDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                final File outputFile = new File(fileDir, mTitleId + PLAYBACK_URLS_LOG_FILE);
                final FileOutputStream outputStream = resourceCloser.register(new FileOutputStream(outputFile));
                // Writes the wire object's toString in UTF-8; FileOutputStream truncates an
                // existing file, so each run replaces the previous log for that title.
                outputStream.write(mPlaybackUrls.toString().getBytes("UTF-8"));
            } catch (final IOException e) {
                // The error is logged and not rethrown, because nothing on the executor thread
                // would handle it.
                DLog.errorf("Fail to log playbackUrlSet to local storage. Error: %s", e.getMessage());
            } finally {
                try {
                    resourceCloser.close();
                } catch (final IOException e) {
                    DLog.logf("Could not close instance of FileOutputStream: %s", e);
                }
            }
        }
    }
}
