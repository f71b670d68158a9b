package com.amazon.avod.db;

import com.amazon.avod.util.DLog;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stores string collections in a single text column as a JSON array, e.g. ["a","b"].
 */
public final class DBUtils {
    private DBUtils() {
    }

    @Nonnull
    public static String convertListToJSON(@Nullable final Collection<String> list) {
        return toJSON(list);
    }

    @Nonnull
    public static String convertSetToJSON(@Nullable final Set<String> set) {
        return toJSON(set);
    }

    /**
     * @return the strings of the JSON array; empty for a null, empty or malformed value.
     */
    @Nonnull
    public static ImmutableList<String> convertJSONToList(@Nullable final String json) {
        final ImmutableList.Builder<String> result = ImmutableList.builder();
        final JSONArray array = parse(json);
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.optString(i));
        }
        return result.build();
    }

    /**
     * @return the strings of the JSON array; empty for a null, empty or malformed value.
     */
    @Nonnull
    public static Set<String> convertJSONToSet(@Nullable final String json) {
        return new HashSet<>(convertJSONToList(json));
    }

    @Nonnull
    private static String toJSON(@Nullable final Collection<String> values) {
        final JSONArray array = new JSONArray();
        if (values != null) {
            for (final String value : values) {
                array.put(value);
            }
        }
        return array.toString();
    }

    @Nullable
    private static JSONArray parse(@Nullable final String json) {
        if (Strings.isNullOrEmpty(json)) {
            return null;
        }
        try {
            return new JSONArray(json);
        } catch (final JSONException e) {
            DLog.exceptionf(e, "Could not parse stored JSON array %s", json);
            return null;
        }
    }
}
