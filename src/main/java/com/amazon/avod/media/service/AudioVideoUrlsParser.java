/*
 * Turns a playback-resources JSON body into an AudioVideoUrls value. The base class has already
 * parsed the text and checked the top-level "error" object before it calls parseJsonBody. This
 * class first throws on a per-resource error, then walks the CDN url sets, keeping one ContentUrl
 * for each set whose cache key matches the first set's key. It then parses the title rendition
 * metadata, and uses ParsingUtils for the audio tracks, the encode id and the playback settings.
 * The result is null when no url set is present.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ReturnedTitleRendition;
import com.amazon.avod.media.service.playbackoptimizationservice.PlaybackSettingsResponseParser;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.service.GetPlaybackResourcesException;
import com.amazon.avod.util.DLog;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Parses URLS response body
 */
@Deprecated
class AudioVideoUrlsParser extends GetPlaybackResourcesJsonServiceResponseParser<AudioVideoUrls> {
    /**
     * Only an "AudioVideoUrls" entry inside the "errorsByResource" object aborts parsing; entries
     * for other resources are ignored.
     */
    private static final String ERROR_RESOURCE_KEY = "AudioVideoUrls";
    private static final String ERROR_KEY = "errorsByResource";
    private static final String RESOURCE_KEY = "audioVideoUrls";
    private static final String METADATA_KEY = "returnedTitleRendition";
    private static final String AV_CDN_URL_SETS = "avCdnUrlSets";
    private static final String SESSION_ID_KEY = "urlSetId";
    private static final String CDN_NAME_KEY = "cdn";
    private static final String DRM_KEY = "drm";
    private static final String STREAMING_TECHNOLOGY_KEY = "streamingTechnology";
    private static final String AV_URL_INFO_LIST = "avUrlInfoList";
    private static final String CONTENT_URL_KEY = "url";
    private static final String CACHE_KEY = "cacheKey";
    private static final String CONTENT_ID_KEY = "contentId";
    private static final String TITLE_KEY = "titleId";
    /**
     * Name of the audio track array inside the audioVideoUrls object; it is handed to
     * ParsingUtils.parseAudioTrackMetadata.
     */
    static final String AUDIO_TRACK_METADATA_KEY = "audioTrackMetadata";
    
    private final ReturnedTitleRenditionParser mReturnedTitleRenditionParser;
    private final PlaybackEventReporter mEventReporter;
    private final PlaybackSettingsResponseParser mPlaybackSettingsResponseParser;

    /**
     * Creates its own ReturnedTitleRenditionParser and delegates to the private constructor, which
     * null-checks all three collaborators.
     */
    AudioVideoUrlsParser(@Nonnull final PlaybackEventReporter playbackEventReporter,
                         @Nonnull final PlaybackSettingsResponseParser playbackSettingsResponseParser) {
        this(playbackEventReporter, playbackSettingsResponseParser, new ReturnedTitleRenditionParser());
    }

    private AudioVideoUrlsParser(@Nonnull final PlaybackEventReporter playbackEventReporter, @Nonnull final PlaybackSettingsResponseParser playbackSettingsResponseParser,
                         @Nonnull final ReturnedTitleRenditionParser returnedTitleRenditionParser) {
        mEventReporter = checkNotNull(playbackEventReporter, "playbackEventReporter");
        mPlaybackSettingsResponseParser = checkNotNull(playbackSettingsResponseParser, "playbackSettingsResponseParser");
        mReturnedTitleRenditionParser = checkNotNull(returnedTitleRenditionParser, "returnedTitleRenditionParser");
    }

    /**
     * Any JSONException thrown here, such as a missing required key, is wrapped by parseResponse
     * into a GetPlaybackResourcesException that includes the raw response.
     */
    @Override
    protected AudioVideoUrls parseJsonBody(final JSONObject body) throws JSONException, GetPlaybackResourcesException {
        
        // optJSONObject yields null when the key is absent or is not an object, so parsing simply
        // continues in that case.
        final JSONObject errorObject = body.optJSONObject(ERROR_KEY);
        if (errorObject != null && errorObject.has(ERROR_RESOURCE_KEY)) {
            final JSONObject error = errorObject.getJSONObject(ERROR_RESOURCE_KEY);
            throw new GetPlaybackResourcesException(error);
        }
    
        // getJSONObject and getJSONArray throw when the key is missing, so both "audioVideoUrls"
        // and its "avCdnUrlSets" array are required.
        final JSONObject resourceObject = body.getJSONObject(RESOURCE_KEY);
        final JSONArray contentUrlSets = resourceObject.getJSONArray(AV_CDN_URL_SETS);
    
        final ImmutableList.Builder<ContentUrl> contentUrls = ImmutableList.builder();
        
        String authoritativeCacheKey = null;
        for (int i = 0, count = contentUrlSets.length(); i < count; i++) {
            final JSONObject urlSet = contentUrlSets.getJSONObject(i);
            final String urlSetId = urlSet.getString(SESSION_ID_KEY);

            // optString returns an empty string for an absent key, so cdn, drm and
            // streamingTechnology are optional, while urlSetId is required.
            final String cdnName = urlSet.optString(CDN_NAME_KEY);
            final String drm = urlSet.optString(DRM_KEY);
            final String streamingTechnology = urlSet.optString(STREAMING_TECHNOLOGY_KEY);
            
            final JSONArray avUrlInfoListArray = urlSet.getJSONArray(AV_URL_INFO_LIST);
            // Only the first entry of avUrlInfoList is used; an empty list throws JSONException
            // and fails the whole parse.
            final JSONObject avUrlInfo = avUrlInfoListArray.getJSONObject(0);
            final String url = avUrlInfo.getString(CONTENT_URL_KEY);
            final String cacheKey = avUrlInfo.has(CACHE_KEY)
                    ? avUrlInfo.getString(CACHE_KEY)
                    : null;
            // The first set's cache key becomes authoritative even when it is null, and later sets
            // are measured against it.
            if (i == 0) {
                //First url.
                authoritativeCacheKey = cacheKey;
            }
            // Objects.equal treats two nulls as equal, and the first set always matches itself.
            // For example, keys "a", "a", "b" keep the first two urls and log a warning for the
            // third.
            if (Objects.equal(authoritativeCacheKey, cacheKey)) {
                contentUrls.add(new ContentUrl(url, urlSetId, cdnName, drm, streamingTechnology));
            } else {
                DLog.warnf("url:%s has a cachekey:%s which is not equal to the authoritative cachekey:%s",
                                url, cacheKey, authoritativeCacheKey);
            }
        }

        // The rendition's titleId is passed along so that audio track problems can be reported
        // against the title.
        final JSONObject metadataJson = body.getJSONObject(METADATA_KEY);
        final ReturnedTitleRendition returnedTitleRendition = mReturnedTitleRenditionParser.parse(metadataJson);

        // Audio tracks are read from the audioVideoUrls object, not from the body root.
        final ImmutableList<AudioTrackMetadata> audioTrackMetadata = ParsingUtils.parseAudioTrackMetadata(resourceObject, 
                returnedTitleRendition.getTitleId(), AUDIO_TRACK_METADATA_KEY, mEventReporter);

        final ImmutableList<ContentUrl> urls = contentUrls.build();
        // Uses the rendition's contentId and the authoritative key; for example, "c1" and "k" give
        // "c1_k".
        final String encodeId = ParsingUtils.constructEncodeId(returnedTitleRendition.getContentId(), authoritativeCacheKey);

        final Map<String, String> playbackSettings = ParsingUtils.getPlaybackSettings(body, mPlaybackSettingsResponseParser, mEventReporter);

        // Because the first set is always kept, the list is empty only when avCdnUrlSets is an
        // empty array, and only then is null returned.
        return !urls.isEmpty()
                ? new AudioVideoUrls(urls, audioTrackMetadata, encodeId, playbackSettings, null, returnedTitleRendition)
                : null;
    }
}
