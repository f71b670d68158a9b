/*
 * Turns the JSON body of a playback resources response into an AudioVideoUrls. An errorsByResource
 * entry for PlaybackUrls is turned into an exception before anything else is read. Each entry
 * under urlSets becomes a ContentUrl plus a map of failover targets, both keyed by the set's own
 * urlSetId, and the set's livePlaybackStreamId is collected. These feed a FailoverManager, which
 * orders the URLs for seamless failover. The title rendition, audio tracks and playback settings
 * are parsed alongside. When request/response logging is enabled, the raw playbackUrls object is
 * written to external storage on a single-thread executor, off the parsing path.
 */
package com.amazon.avod.media.service;

import android.os.Environment;

import com.amazon.avod.config.HttpClientConfig;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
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
import com.amazon.avod.media.service.playbackoptimizationservice.PlaybackSettingsResponseParser;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.service.GetPlaybackResourcesException;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.io.Closer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for a {@link AudioVideoUrls} HTTP service response.
 */
@Deprecated
class PlaybackUrlsParser extends GetPlaybackResourcesJsonServiceResponseParser<AudioVideoUrls> {
    /**
     * JSON keys read from the response; the names match the strings the service returns.
     */
    static final String ERROR_KEY = "errorsByResource";
    static final String ERROR_RESOURCE_KEY = "PlaybackUrls";
    static final String RESOURCE_KEY = "playbackUrls";
    static final String CACHE_KEY_KEY = "cacheKey";
    static final String DEFAULT_URL_SET_ID_KEY = "defaultUrlSetId";
    static final String URL_SETS_KEY = "urlSets";
    static final String URL_SET_ID_KEY = "urlSetId";
    static final String URLS_KEY = "urls";
    static final String CONTENT_URL_KEY = "url";
    static final String CDN_NAME_KEY = "cdn";
    static final String DRM_KEY = "drm";
    static final String STREAMING_TECHNOLOGY_KEY = "streamingTechnology";
    static final String MANIFEST_KEY = "manifest";
    static final String ADS_TRACKING_ENDPOINT_KEY = "adsTrackingEndpoint";
    static final String FAILOVER_KEY = "failover";
    static final String AUDIO_TRACKS_KEY = "audioTracks";
    static final String FAILOVER_MODE_KEY = "mode";
    static final String DURATION_KEY = "duration";
    static final String START_TIME_KEY = "startTime";
    static final String METADATA_KEY = "returnedTitleRendition";
    static final String CONTIGUITY_TYPE = "contiguityType";
    static final String FRAGMENT_REPRESENTATION = "fragmentRepresentation";
    static final String SUBTITLE_REPRESENTATION = "subtitleRepresentation";
    static final String LIVE_PLAYBACK_STREAM_ID = "livePlaybackStreamId";
    static final String ORIGIN = "origin";

    private final HttpClientConfig mHttpClientConfig;

    private final PlaybackSettingsResponseParser mPlaybackSettingsResponseParser;
    private final PlaybackEventReporter mEventReporter;
    private final ReturnedTitleRenditionParser mReturnedTitleRenditionParser;
    /**
     * Runs PlaybackUrlsLogger tasks, so file writes never block parsing.
     */
    private final ExecutorService mExecutorService;

    PlaybackUrlsParser(@Nonnull final PlaybackEventReporter playbackEventReporter,
                       @Nonnull final PlaybackSettingsResponseParser playbackSettingsResponseParser) {
        // The default executor has one thread, so log files for successive responses are written
        // one after another.
        this(playbackEventReporter,
             playbackSettingsResponseParser,
             new ReturnedTitleRenditionParser(),
             HttpClientConfig.getInstance(),
             ExecutorBuilder.newBuilderFor(PlaybackUrlsParser.class).withFixedThreadPoolSize(1).build());
    }

    PlaybackUrlsParser(@Nonnull final PlaybackEventReporter playbackEventReporter,
                       @Nonnull final PlaybackSettingsResponseParser playbackSettingsResponseParser,
                       @Nonnull final ReturnedTitleRenditionParser returnedTitleRenditionParser,
                       @Nonnull final HttpClientConfig httpClientConfig,
                       @Nonnull final ExecutorService executorService) {
        mEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        mPlaybackSettingsResponseParser = Preconditions.checkNotNull(playbackSettingsResponseParser,
                "playbackSettingsResponseParser");
        mReturnedTitleRenditionParser = Preconditions.checkNotNull(returnedTitleRenditionParser,
                "returnedTitleRenditionParser");
        mHttpClientConfig = Preconditions.checkNotNull(httpClientConfig, "httpClientConfig");
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
    }

    @Override
    protected AudioVideoUrls parseJsonBody(final JSONObject payload)
            throws JSONException, GetPlaybackResourcesException {
        // Checked before anything else: if the error map has a PlaybackUrls entry, parsing throws
        // with that error object even when playbackUrls is also present.
        final JSONObject errorsByResource = payload.optJSONObject(ERROR_KEY);
        if (errorsByResource != null && errorsByResource.has(ERROR_RESOURCE_KEY)) {
            final JSONObject playbackUrlsError = errorsByResource.getJSONObject(ERROR_RESOURCE_KEY);
            throw new GetPlaybackResourcesException(playbackUrlsError);
        }

        // getX calls throw JSONException when a key is missing. optString returns "" instead, so
        // cacheKey, cdn, drm and similar fields may be empty.
        final JSONObject playbackUrls = payload.getJSONObject(RESOURCE_KEY);
        final String cacheKey = playbackUrls.optString(CACHE_KEY_KEY);
        final String defaultUrlSetId = playbackUrls.getString(DEFAULT_URL_SET_ID_KEY);
        final JSONObject urlSets = playbackUrls.getJSONObject(URL_SETS_KEY);

        final Map<String, Map<FailoverType, FailoverInfo>> failoverInfosByUrlSetId = new HashMap<>();
        final Map<String, ContentUrl> urlSetsById = new HashMap<>();


        // The iterator's keys are used only to fetch each set. The set's identity comes from its
        // own urlSetId field.
        final Iterator<String> urlSetKeyIterator = urlSets.keys();
        // For LIVE, we need a data structure that can hold an entry for each live stream URL set.
        Set<String> liveStreamIds = Sets.newHashSet();
        while (urlSetKeyIterator.hasNext()) {
            final JSONObject urlSet = urlSets.getJSONObject(urlSetKeyIterator.next());
            // Every URL set must carry a failover object, though it may be empty. Each entry maps
            // a failover type to a target URL set id and a mode.
            final JSONObject failover = urlSet.getJSONObject(FAILOVER_KEY);

            final Map<FailoverType, FailoverInfo> failoverInfos = new HashMap<>();
            final Iterator<String> failoverTypeKeyIterator = failover.keys();
            while (failoverTypeKeyIterator.hasNext()) {
                final String failoverTypeString = failoverTypeKeyIterator.next();
                final JSONObject failoverTypeInfo = failover.getJSONObject(failoverTypeString);
                final String failoverMode = failoverTypeInfo.getString(FAILOVER_MODE_KEY);
                final String failoverUrlSetId = failoverTypeInfo.getString(URL_SET_ID_KEY);

                final FailoverType failoverType = FailoverType.forValue(failoverTypeString);
                final FailoverMode mode = FailoverMode.fromModeString(failoverMode);

                failoverInfos.put(failoverType, new FailoverInfo(failoverUrlSetId, mode));
            }

            // Used as the key in both maps. A second set with the same urlSetId replaces the first
            // in both.
            final String urlSetId = urlSet.getString(URL_SET_ID_KEY);

            final JSONObject urls = urlSet.getJSONObject(URLS_KEY);
            final JSONObject manifest = urls.getJSONObject(MANIFEST_KEY);
            final String cdn = manifest.optString(CDN_NAME_KEY);
            final String drm = manifest.optString(DRM_KEY);
            final String streamingTechnology = manifest.optString(STREAMING_TECHNOLOGY_KEY);
            final String contentUrl = manifest.getString(CONTENT_URL_KEY);
            // The null default makes a missing endpoint null rather than "".
            final String adsTrackingEndpoint = urls.optString(ADS_TRACKING_ENDPOINT_KEY, null);
            // Defaults to 0 when absent and is converted to milliseconds below, so 3600 seconds
            // becomes 3,600,000 ms.
            final long durationInSeconds = manifest.optLong(DURATION_KEY);
            // The pattern has no zone field, so the string is read as UTC. A new formatter is
            // created for each URL set.
            final SimpleDateFormat iso8601DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            iso8601DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            final String startTimeString = manifest.optString(START_TIME_KEY);
            // Stays -1 when startTime is absent or cannot be parsed.
            long startTime = -1;
            if (!startTimeString.isEmpty()) {
                try {
                    startTime = iso8601DateFormat.parse(startTimeString).getTime();
                } catch (final ParseException exception) {
                    DLog.warnf("Cannot get time from string %s. Using -1 to indicate no start time", startTimeString);
                }

            }
            // These optional values arrive as "" when absent and are mapped through each enum's
            // forValue.
            final String contiguityType = manifest.optString(CONTIGUITY_TYPE);
            final String fragmentRepresentation = manifest.optString(FRAGMENT_REPRESENTATION);
            final String subtitleRepresentation = manifest.optString(SUBTITLE_REPRESENTATION);
            final String livePlaybackStreamId = manifest.optString(LIVE_PLAYBACK_STREAM_ID);
            final String origin = manifest.optString(ORIGIN);
            final ContentUrl urlVendingContentUrl = new ContentUrl(
                    contentUrl, urlSetId, cdn, drm, streamingTechnology, adsTrackingEndpoint,
                    ContiguityType.forValue(contiguityType),
                    FragmentRepresentation.forValue(fragmentRepresentation),
                    SubtitleRepresentation.forValue(subtitleRepresentation), livePlaybackStreamId,
                    TimeUnit.SECONDS.toMillis(durationInSeconds), startTime, origin);

            if(livePlaybackStreamId != null) {
                liveStreamIds.add(livePlaybackStreamId);
            }

            urlSetsById.put(urlSetId, urlVendingContentUrl);
            failoverInfosByUrlSetId.put(urlSetId, failoverInfos);
        }

        // The title rendition is required. Its title id names the log file and tags audio track
        // problems, and its content id forms the cache key.
        final JSONObject metadata = payload.getJSONObject(METADATA_KEY);
        final ReturnedTitleRendition returnedTitleRendition
                = mReturnedTitleRenditionParser.parse(metadata);

        // Parse optional audio tracks
        final ImmutableList<AudioTrackMetadata> audioTrackMetadata = ParsingUtils.parseAudioTrackMetadata(
                playbackUrls, returnedTitleRendition.getTitleId(), AUDIO_TRACKS_KEY, mEventReporter);

        if (mHttpClientConfig.isRequestResponseLoggingEnabled()) {
            mExecutorService.execute(new PlaybackUrlsLogger(returnedTitleRendition.getTitleId(), playbackUrls));
        }

        /** This is the cacheKey used to look up URLs that were previously vended. */
        final String cacheKeyForPreviouslyVendedUrls = ParsingUtils.constructEncodeId(
                returnedTitleRendition.getContentId(), cacheKey);

        // Given the default set id, both per-set maps and the live stream ids. It decides the
        // order of URLs used for seamless failover.
        final FailoverManager failoverManager = new FailoverManager(
                defaultUrlSetId, urlSetsById, failoverInfosByUrlSetId, liveStreamIds);

        final ImmutableList<ContentUrl> contentUrlList = failoverManager.getOrderedContentUrlListForSeamlessFailovers();
        final Map<String, String> playbackSettings = ParsingUtils.getPlaybackSettings(
                payload, mPlaybackSettingsResponseParser, mEventReporter);

        // An empty ordered URL list yields null instead of an AudioVideoUrls.
        return contentUrlList.isEmpty() ? null : new AudioVideoUrls(
                contentUrlList, audioTrackMetadata, cacheKeyForPreviouslyVendedUrls,
                playbackSettings, failoverManager, returnedTitleRendition);
    };

    /**
     * Encapsulates the logging capabilities for a {@link JSONObject} containing the playback urls.
     */
    private static class PlaybackUrlsLogger implements Runnable {
        private final JSONObject mPlaybackUrlsJsonObject;
        private final String mTitleId;
        /**
         * Written to the external storage root as <titleId>_playbackUrls.txt. A later response for
         * the same title overwrites the file.
         */
        private static final String PLAYBACK_URLS_LOG_FILE = "_playbackUrls.txt";

        PlaybackUrlsLogger(@Nonnull final String titleId,
                           @Nonnull final JSONObject playbackUrlsJsonObject) {
            mTitleId = Preconditions.checkNotNull(titleId, "titleId");
            mPlaybackUrlsJsonObject = Preconditions.checkNotNull(playbackUrlsJsonObject, "playbackUrlsJsonObject");
        }

        @Override
        public void run() {
            // Closer closes the registered stream in finally even when writing fails. A failure
            // while closing is only logged.
            final Closer closer = Closer.create();
            try {
                final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                final String fileName = mTitleId + PLAYBACK_URLS_LOG_FILE;
                final File file = new File(path, fileName);
                final FileOutputStream fileOutputStream = closer.register(new FileOutputStream(file));
                // The JSON is written as UTF-8 bytes in a single write.
                final byte[] data = mPlaybackUrlsJsonObject.toString().getBytes("UTF-8");
                fileOutputStream.write(data);
            } catch (final IOException exception) {
                // Failures are logged and swallowed; they run on the executor thread and do not
                // affect the parse result.
                DLog.errorf("Fail to log playbackUrlSet to local storage. Error: %s", exception.getMessage());
            } finally {
                try {
                    closer.close();
                } catch (final IOException exception) {
                    DLog.logf("Could not close instance of FileOutputStream: %s", exception);
                }
            }
        }
    }
}
