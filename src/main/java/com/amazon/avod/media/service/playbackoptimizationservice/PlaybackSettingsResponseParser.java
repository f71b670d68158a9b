/*
 * Flattens a playback settings response into one immutable String-to-String map. parseJsonBody
 * base64-decodes the playbackSettings field into a second JSON object. It then fills a single
 * builder from two sources: the settings id, caching TTL and callback fields read from the outer
 * response, and every two-level entry under base in the decoded object. Nested keys are joined
 * with an underscore so the map stays one level deep. A missing field or a value that is not an
 * object raises JSONException, and no partial map is returned.
 */
package com.amazon.avod.media.service.playbackoptimizationservice;

import android.util.Base64;

import com.amazon.avod.media.service.GetPlaybackResourcesJsonServiceResponseParser;
import com.amazon.avod.service.GetPlaybackResourcesException;
import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the JSONObject response from GetPlaybackResources and creates a map containing
 * playback settings parameters for heuristics.
 *
 * @deprecated Use {@link PlaybackSettingsServiceResponseParser} instead
 */
@Deprecated
public class PlaybackSettingsResponseParser extends GetPlaybackResourcesJsonServiceResponseParser<Map<String, String>> {
    private static final String PLAYBACK_SETTINGS_KEY_NAME = "playbackSettings";

    private static final String SETTINGS_ID_KEY_NAME                = "settingsId";
    private static final String BASE_SETTINGS_KEY_NAME              = "base";
    private static final String CACHING_KEY_NAME                    = "caching";
    private static final String TIME_TO_LIVE_MILLIS_KEY_NAME        = "timeToLiveMillis";
    private static final String CALLBACK_KEY_NAME                   = "callback";
    private static final String DELAY_MILLIS_KEY_NAME               = "delayMillis";
    private static final String URL_KEY_NAME                        = "url";

    /**
     * Flattened keys are caching_timeToLiveMillis, callback_delayMillis and callback_url; the
     * validator reads callback_delayMillis by this exact spelling.
     */
    private static final String TIME_TO_LIVE_MILLIS_KEY_NAME_FULL= String.format("%s_%s", CACHING_KEY_NAME, TIME_TO_LIVE_MILLIS_KEY_NAME);
    private static final String DELAY_MILLIS_KEY_NAME_FULL       = String.format("%s_%s", CALLBACK_KEY_NAME, DELAY_MILLIS_KEY_NAME);
    private static final String URL_KEY_NAME_FULL                = String.format("%s_%s", CALLBACK_KEY_NAME, URL_KEY_NAME);

    /**
     * Obtains common configuration values: {@code SettingsId, CallBackUrl,CallBackDelay, CacheTTL}
     * from Response JSON, puts these values to the Map.
     *
     * @param jsonResponse Response Json
     * @param heuristicsSettingMapBuilder Map Builder for storing common heuristics configuration.
     * @throws JSONException Thrown if expected response json does not exist.
     */
    private static void getCommonValuesFromJsonObject(@Nonnull final JSONObject jsonResponse,
                                                      @Nonnull final ImmutableMap.Builder<String, String> heuristicsSettingMapBuilder)
            throws JSONException {
        // Values are looked up in the object passed in, which parseJsonBody supplies as the outer
        // response, not the decoded settings; a missing settingsId, caching or callback field
        // throws JSONException.
        heuristicsSettingMapBuilder.put(SETTINGS_ID_KEY_NAME, jsonResponse.getString(SETTINGS_ID_KEY_NAME));
        final JSONObject cacheTTLJsonObject = jsonResponse.getJSONObject(CACHING_KEY_NAME);
        // e.g. {"caching":{"timeToLiveMillis":"60000"}} adds caching_timeToLiveMillis -> 60000.
        heuristicsSettingMapBuilder.put(TIME_TO_LIVE_MILLIS_KEY_NAME_FULL, cacheTTLJsonObject.getString(TIME_TO_LIVE_MILLIS_KEY_NAME));

        final JSONObject callBackJsonObject = jsonResponse.getJSONObject(CALLBACK_KEY_NAME);
        heuristicsSettingMapBuilder.put(DELAY_MILLIS_KEY_NAME_FULL, callBackJsonObject.getString(DELAY_MILLIS_KEY_NAME));
        heuristicsSettingMapBuilder.put(URL_KEY_NAME_FULL, callBackJsonObject.getString(URL_KEY_NAME));
    }

    /**
     * Gets base parameters which optimizes the route selection algorithm for heuristics.
     *
     * @param responseData decoded playback settings response
     * @param heuristicsSettingMapBuilder Map Builder for storing base heuristics configuration.
     * @throws JSONException Thrown if expected response json does not exist.
     */
    private static void getBaseConfigurationFromJsonObject(@Nonnull final JSONObject responseData,
                                                           @Nonnull final ImmutableMap.Builder<String, String> heuristicsSettingMapBuilder)
            throws JSONException {
        // base must be an object whose values are all objects themselves; any other value makes
        // getJSONObject throw JSONException.
        final JSONObject baseSettingsJsonObject = responseData.getJSONObject(BASE_SETTINGS_KEY_NAME);

        final Iterator baseSettingsEntryIterator = baseSettingsJsonObject.keys();
        while (baseSettingsEntryIterator.hasNext()) {
            final String baseSettingsEntryKey = baseSettingsEntryIterator.next().toString();
            final JSONObject baseSettingsEntryValueObject = baseSettingsJsonObject.getJSONObject(baseSettingsEntryKey);
            final Iterator baseSettingsEntryValueObjectIterator = baseSettingsEntryValueObject.keys();
            while (baseSettingsEntryValueObjectIterator.hasNext()) {
                final String baseSettingsEntryValueKey = baseSettingsEntryValueObjectIterator.next().toString();
                // Keys are joined as outer_inner, e.g. base {"bw":{"min":"3"}} adds bw_min -> 3;
                // only these two levels are walked.
                heuristicsSettingMapBuilder.put(String.format("%s_%s", baseSettingsEntryKey, baseSettingsEntryValueKey),
                        baseSettingsEntryValueObject.getString(baseSettingsEntryValueKey));
            }
        }
    }

    @Override
    public Map<String, String> parseJsonBody(final JSONObject jsonResponse) throws JSONException, GetPlaybackResourcesException
    {
        // getString throws JSONException when playbackSettings is absent, before any decoding
        // takes place.
        final String base64EncodedPlaybackSettings = jsonResponse.getString(PLAYBACK_SETTINGS_KEY_NAME);
        final String jsonString;
        try {
            // Invalid base64 throws IllegalArgumentException, which is rethrown as JSONException
            // so callers see one failure type; the decoded bytes become text using the platform
            // default charset.
            jsonString = new String(Base64.decode(base64EncodedPlaybackSettings, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            throw new JSONException(String.format("Cannot base64-decode %s", base64EncodedPlaybackSettings));
        }
        final ImmutableMap.Builder<String, String> heuristicsSettingMapBuilder = new ImmutableMap.Builder<String, String>();
        // Throws JSONException if the decoded text is not a JSON object.
        final JSONObject responseData = new JSONObject(jsonString);

        // Common values are added before base entries; build throws IllegalArgumentException if
        // both add the same key, e.g. a base entry callback that holds delayMillis.
        getCommonValuesFromJsonObject(jsonResponse, heuristicsSettingMapBuilder);
        getBaseConfigurationFromJsonObject(responseData, heuristicsSettingMapBuilder);
        return heuristicsSettingMapBuilder.build();
    }
}
