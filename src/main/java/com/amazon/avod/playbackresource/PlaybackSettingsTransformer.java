/*
 * Flattens a settings response into one map of string settings: first the settings id, the caching
 * time to live, and the callback delay and url, then every pair found under the "base" object of
 * the JSON held in the playbackSettings bytes. Both steps put into one ImmutableMap builder, so a
 * key produced twice makes build fail. An absent required Optional, malformed JSON or a duplicate
 * key makes transform return an empty map instead of a partial one.
 */
package com.amazon.avod.playbackresource;

import com.amazon.atvplaybackoptimizationservice.Callback;
import com.amazon.atvplaybackoptimizationservice.SettingsResponse;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transforms a {@link SettingsResponse} to a map of playback settings.
 * The base configuration is assumed to be well formatted otherwise the map will be empty.
 */
public class PlaybackSettingsTransformer {

    private static final String CACHING_KEY_NAME = "caching";
    private static final String CALLBACK_KEY_NAME = "callback";
    private static final String SETTINGS_ID_KEY_NAME  = "settingsId";
    private static final String TIME_TO_LIVE_MILLIS_KEY_NAME = "timeToLiveMillis";
    /**
     * Joined with the same underscore rule that base entries use, giving
     * "caching_timeToLiveMillis", so a base object "caching" holding a key "timeToLiveMillis"
     * would produce this same key and make the build fail.
     */
    private static final String TIME_TO_LIVE_MILLIS_KEY_NAME_FULL = 
            String.format("%s_%s", CACHING_KEY_NAME, TIME_TO_LIVE_MILLIS_KEY_NAME);
    private static final String DELAY_MILLIS_KEY_NAME = "delayMillis";
    private static final String DELAY_MILLIS_KEY_NAME_FULL =
            String.format("%s_%s", CALLBACK_KEY_NAME, DELAY_MILLIS_KEY_NAME);
    
    private static final String URL_KEY_NAME = "url";
    private static final String URL_KEY_NAME_FULL = 
            String.format("%s_%s", CALLBACK_KEY_NAME, URL_KEY_NAME);
    private static final String BASE_SETTINGS_KEY_NAME = "base";

    /**
     * Transforms a {@link SettingsResponse} to a map of playback settings.
     */
    @Nonnull
    public Map<String, String> transform(@Nonnull final Optional<SettingsResponse> settingsResponse) {
        try {
            // Guava's get on an absent Optional throws IllegalStateException, which the catch
            // below turns into an empty map.
            final SettingsResponse serviceResponse = settingsResponse.get();
            final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
            // Common values go in first and the base configuration second; they share one builder,
            // so the final map keeps that insertion order.
            getCommonValues(serviceResponse, builder);
            getBaseConfiguration(serviceResponse, builder);
            // ImmutableMap.Builder.build throws IllegalArgumentException when a key was put twice,
            // which is why that exception is caught here.
            return builder.build();
        } catch (final IllegalStateException | JSONException | IllegalArgumentException e) {
            DLog.exceptionf(e, "Unable to transform settingsResponse to PlaybackSettings");
            // The empty map is unmodifiable, like the built one, so callers get the same no-write
            // behaviour on both paths.
            return Collections.emptyMap();
        }
    }
    
    private void getCommonValues(@Nonnull final SettingsResponse response,
            @Nonnull final ImmutableMap.Builder<String, String> builder) {
        // Every field read here is required; one absent field aborts the whole transform rather
        // than leaving that key out.
        builder.put(SETTINGS_ID_KEY_NAME, response.settingsId.get());
        builder.put(TIME_TO_LIVE_MILLIS_KEY_NAME_FULL, 
                String.valueOf(response.caching.get().timeToLiveMillis));
        final Callback callback = response.callback.get();
        builder.put(DELAY_MILLIS_KEY_NAME_FULL, String.valueOf(callback.delayMillis));
        builder.put(URL_KEY_NAME_FULL, callback.url.get());
    }

    private void getBaseConfiguration(@Nonnull final SettingsResponse response, 
            @Nonnull final ImmutableMap.Builder<String, String> builder) 
                    throws JSONException, IllegalArgumentException {
        final ByteBuffer playbackSettingsByteBuffer = response.playbackSettings.get();
        // Copies only the bytes between position and limit, and reading them advances the buffer's
        // position, so this call consumes them.
        final byte[] settingsBytes = new byte[playbackSettingsByteBuffer.remaining()];
        playbackSettingsByteBuffer.get(settingsBytes);
        final String jsonConfiguration = new String(settingsBytes, Charset.forName("UTF-8"));
        // The payload must be a JSON object with an object under "base"; otherwise JSONException
        // is thrown and the result is empty.
        final JSONObject json = new JSONObject(jsonConfiguration)
                .getJSONObject(BASE_SETTINGS_KEY_NAME);
        for (Iterator<?> keys = json.keys(); keys.hasNext();) {
            final String key = keys.next().toString();
            // Each value under base must itself be an object. For example
            // {"base":{"player":{"bufferMs":"500"}}} yields the key "player_bufferMs" with the
            // value "500".
            final JSONObject subJson = json.getJSONObject(key);
            for (Iterator<?> subKeys = subJson.keys(); subKeys.hasNext();) {
                final String subKey = subKeys.next().toString();
                final String subValue = subJson.getString(subKey);
                builder.put(String.format("%s_%s", key, subKey), subValue);
            }
        }
    }
}
