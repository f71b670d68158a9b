/*
 * Static helpers shared by the playback response parsers: extracting playback settings, building
 * the audio track metadata list, choosing the default audio track, and forming an encode id. Parse
 * failures in the settings and audio track sections are logged and reported instead of thrown. A
 * malformed section therefore yields an empty map, or an empty or partial list, rather than
 * failing the whole response.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.media.service.playbackoptimizationservice.PlaybackSettingsResponseParser;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.service.GetPlaybackResourcesException;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * This class containing the common logic to parse playback data.
 */
@Deprecated
public class ParsingUtils {
    /**
     * Placed between contentId and cacheKey by constructEncodeId.
     */
    private static final String SEPARATOR = "_";

    /**
     * These two keys are read from each track entry; defaultAudioTrackId is read from the
     * enclosing object.
     */
    private static final String AUDIO_TRACK_ID_KEY = "audioTrackId";
    private static final String TRACK_GROUP_ID_KEY = "trackGroupId";
    private static final String DEFAULT_AUDIO_TRACK_ID_KEY = "defaultAudioTrackId";
    
    private static final String DISPLAY_NAME_KEY = "displayName";
    private static final String LANGUAGE_CODE_KEY = "languageCode";
    private static final String TRACK_SUBTYPE_KEY = "audioSubtype";
    /**
     * The JSON key here is "index", and the missing-field report uses the same label.
     */
    private static final String TRACK_INDEX_KEY = "index";

    private static final String PLAYBACK_SETTINGS_KEY = "playbackSettings";

    /**
     * Parses the playback settings given in the response body.
     * @param body response body as json object.
     */
    public static Map<String, String> getPlaybackSettings(@Nonnull final JSONObject body,
                                                           @Nonnull final PlaybackSettingsResponseParser playbackSettingsResponseParser,
                                                           @Nonnull final PlaybackEventReporter eventReporter) throws GetPlaybackResourcesException {
        checkNotNull(body, "body");
        checkNotNull(playbackSettingsResponseParser, "playbackSettingsResponseParser");
        checkNotNull(eventReporter, "eventReporter");
        
        // A missing or non-object "playbackSettings" gives an empty map without any report.
        final JSONObject playbackSettings = body.optJSONObject(PLAYBACK_SETTINGS_KEY);
        if (playbackSettings == null) {
            return Collections.emptyMap();
        }

        // A GetPlaybackResourcesException from the settings parser propagates to the caller. A
        // JSONException is logged and reported as "SettingsParseError" with the raw settings, and
        // the method then returns an empty map.
        try {
            return playbackSettingsResponseParser.parseJsonBody(playbackSettings);
        } catch (final JSONException e) {
            DLog.warnf(e.getMessage());
            eventReporter.reportError("SettingsParseError",
                    String.format("Cannot parse | error: %s | playback settings: %s", e.getMessage(), playbackSettings.toString()), 
                    null);
        }
        return Collections.emptyMap();
    }

    /**
     * Parses audio track metadata in playback urls object for a given titleId
     * @param playbackUrls PlaybackUrls body as json object.
     * @param titleId titleId.
     * @param audioTracksKey audioTrackMetadata array name.
     * @return list of audioTrackMetadata objects.
     */
    @Nonnull
    public static ImmutableList<AudioTrackMetadata> parseAudioTrackMetadata(@Nonnull final JSONObject playbackUrls, 
                                                                             @Nonnull final String titleId, 
                                                                             @Nonnull final String audioTracksKey, 
                                                                             @Nonnull final PlaybackEventReporter eventReporter) {
        checkNotNull(playbackUrls, "playbackUrls");
        checkNotNull(titleId, "titleId");
        checkNotNull(audioTracksKey, "audioTracksKey");
        checkNotNull(eventReporter, "eventReporter");
        
        final ImmutableList.Builder<AudioTrackMetadata> audioTrackMetadata = ImmutableList.builder();
        try {
            // The value is an empty string when no default is given; isDefaultAudioTrack then
            // marks no track as default unless there is exactly one track.
            final String defaultAudioTrackId = playbackUrls.optString(DEFAULT_AUDIO_TRACK_ID_KEY);
            // When the track key is absent, only a warning is logged and the list comes back
            // empty.
            if (playbackUrls.has(audioTracksKey)) {
                final JSONArray audioTrackMetadataList = playbackUrls.getJSONArray(audioTracksKey);
                final int numAudioTracks = audioTrackMetadataList.length();
                for (int i = 0; i < numAudioTracks; ++i) {
                    final JSONObject audioTrackMetadataJson = audioTrackMetadataList.getJSONObject(i);
                    final String audioTrackId = audioTrackMetadataJson.optString(AUDIO_TRACK_ID_KEY);
                    final String trackGroupId = audioTrackMetadataJson.optString(TRACK_GROUP_ID_KEY);
                    final String displayName = audioTrackMetadataJson.optString(DISPLAY_NAME_KEY);
                    final String languageCode = audioTrackMetadataJson.optString(LANGUAGE_CODE_KEY);
                    // The track count is the length of the array, so a lone entry is default
                    // whatever its ids are.
                    final boolean defaultTrack = isDefaultAudioTrack(defaultAudioTrackId, audioTrackId, numAudioTracks);

                    final String subtype = audioTrackMetadataJson.optString(TRACK_SUBTYPE_KEY);
                    final String index = audioTrackMetadataJson.optString(TRACK_INDEX_KEY);

                    // Missing fields are reported, but the track is still built and added with
                    // empty strings in those fields.
                    reportMissingMetadataIfNecessary(audioTrackMetadataJson, 
                            titleId, displayName, languageCode, subtype, index, eventReporter);
                    
                    final AudioTrackMetadata trackMetadata = new AudioTrackMetadata(audioTrackId,
                            trackGroupId, displayName, languageCode, defaultTrack, subtype, index);
                    DLog.logf("MLFv2. audioTrackMetadata %s", trackMetadata);
                    audioTrackMetadata.add(trackMetadata);
                }
            } else {
                DLog.warnf("MLFv2. audioTrackMetadata not exists in AudioVideoUrl response");
            }
        } catch (final JSONException e) {
            DLog.warnf("Error Parsing MLFv2 response");
        }
        return audioTrackMetadata.build();
    }

    /**
     * A count of 1 always yields true. Otherwise both ids must be non-empty and equal: with 2
     * tracks, default "a2" and ids "a1" and "a2", only the second is default. Both strings must be
     * non-null when the count is not 1, because isEmpty is called on them.
     */
    public static boolean isDefaultAudioTrack(final String defaultAudioTrackId, 
                                              final String audioTrackId,
                                              final int numAudioTracks) {
        if (numAudioTracks == 1) {
            return true;
        }
        
        return !defaultAudioTrackId.isEmpty() && !audioTrackId.isEmpty() && audioTrackId.equals(defaultAudioTrackId);
    }

    private static void reportMissingMetadataIfNecessary(@Nonnull final JSONObject jsonObject,
                                                         @Nonnull final String titleId,
                                                         @Nonnull final String displayName, 
                                                         @Nonnull final String languageCode, 
                                                         @Nonnull final String subtype, 
                                                         @Nonnull final String index, 
                                                         @Nonnull final PlaybackEventReporter eventReporter) {
        
        // Collects the labels of the empty fields, comma separated. For example, an empty
        // displayName and subtype give "displayName, subtype". The subtype label differs from its
        // JSON key "audioSubtype".
        final StringBuilder missingFields = new StringBuilder();
        if (displayName.isEmpty()) {
            appendFieldName(missingFields, DISPLAY_NAME_KEY);
        }
        if (languageCode.isEmpty()) {
            appendFieldName(missingFields, LANGUAGE_CODE_KEY);
        }
        if (subtype.isEmpty()) {
            appendFieldName(missingFields, "subtype");
        }
        if (index.isEmpty()) {
            appendFieldName(missingFields, "index");
        }

        // Nothing is reported when all four fields are present.
        if (missingFields.length() == 0) {
            return;
        }

        // The report carries the missing-field message, the raw track JSON and the titleId.
        eventReporter.reportError("AudioTrackMetadataError",
                String.format("AudioTrackMetadata missing %s", missingFields.toString()), 
                jsonObject.toString(), 
                titleId, 
                false);
    }

    private static void appendFieldName(@Nonnull final StringBuilder builder, 
                                        @Nonnull final String fieldName) {
        // The separator goes only before the second and later names, so there is no leading comma.
        if (builder.length() != 0) {
            builder.append(", ");
        }
        
        builder.append(fieldName);
    }
    
    /**
     * Construct encode id related with cacheKey and contentId.
     *
     * @param contentId if it's is null, the final encode id would not contain contentId info.
     * @param cacheKey if it's is null, the final encode id would not contain cacheKey info.
     * @return the encodeId.
     */
    public static String constructEncodeId(@Nullable final String contentId,
                                            @Nullable final String cacheKey) {
        // Both null gives null. Otherwise absent parts are left out, but the separator stays with
        // the cacheKey: (null, "k") gives "_k", ("c1", null) gives "c1", and ("c1", "k") gives
        // "c1_k".
        if (contentId == null && cacheKey == null) {
            return null;
        }
        return String.format("%s%s", contentId != null ? contentId : "", cacheKey != null ? SEPARATOR + cacheKey : "");
    }
}
