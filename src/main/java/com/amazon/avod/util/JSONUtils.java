package com.amazon.avod.util;

import com.google.common.collect.ImmutableMultimap;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpers between org.json objects, JSON strings and Java maps.
 */
public final class JSONUtils {
    private JSONUtils() {
    }

    /**
     * The JSON object the text holds, or the fallback when the text is null or no JSON object.
     */
    @Nullable
    public static JSONObject toJsonObject(@Nullable final String json, @Nullable final JSONObject fallback) {
        if (json == null) {
            return fallback;
        }
        try {
            return new JSONObject(json);
        } catch (final JSONException e) {
            return fallback;
        }
    }

    /**
     * The map as a JSON object string; nested maps and collections become JSON objects and arrays.
     */
    @Nonnull
    public static String getMapAsJsonString(@Nonnull final Map<String, ?> map) {
        return new JSONObject(map).toString();
    }

    /**
     * The top-level members of a JSON object string as strings; a body that is no JSON object
     * gives an empty map.
     */
    @Nonnull
    public static HashMap<String, String> transformStringBodyToHash(@Nullable final String body) {
        final HashMap<String, String> result = new HashMap<>();
        final JSONObject json = toJsonObject(body, null);
        if (json == null) {
            DLog.warnf("Body is not a JSON object");
            return result;
        }
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            result.put(key, json.isNull(key) ? null : json.optString(key));
        }
        return result;
    }

    /**
     * A map of lists (such as HTTP headers) as a multimap; null keys and values are left out.
     */
    @Nonnull
    public static ImmutableMultimap<String, String> mapListToMultimap(@Nullable final Map<String, List<String>> mapList) {
        final ImmutableMultimap.Builder<String, String> builder = ImmutableMultimap.builder();
        if (mapList != null) {
            for (final Map.Entry<String, List<String>> entry : mapList.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                for (final String value : entry.getValue()) {
                    if (value != null) {
                        builder.put(entry.getKey(), value);
                    }
                }
            }
        }
        return builder.build();
    }

    /**
     * The multimap with every key and value cut to at most the given lengths.
     */
    @Nonnull
    public static ImmutableMultimap<String, String> truncateMultimap(@Nonnull final ImmutableMultimap<String, String> multimap,
            final int maxKeyLength, final int maxValueLength) {
        final ImmutableMultimap.Builder<String, String> builder = ImmutableMultimap.builder();
        for (final Map.Entry<String, String> entry : multimap.entries()) {
            builder.put(truncate(entry.getKey(), maxKeyLength), truncate(entry.getValue(), maxValueLength));
        }
        return builder.build();
    }

    @Nonnull
    private static String truncate(@Nonnull final String value, final int maxLength) {
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
