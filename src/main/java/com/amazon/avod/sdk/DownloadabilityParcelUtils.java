package com.amazon.avod.sdk;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class used to write maps of downloadability states to Bundle and back.
 */
public class DownloadabilityParcelUtils {

    /**
     * Creates Bundle from Map of {@link DownloadabilityState} and String values specifically.
     *
     * @param map with DownloadabilityState values
     * @return Bundle of String keys with DownloadabilityState string values
     */
    public static Bundle writeMapToBundle(final Map<String, DownloadabilityState> map) {
        final Bundle result = new Bundle();
        for (final Map.Entry<String, DownloadabilityState> entry : map.entrySet()) {
            // The Bundle holds the enum's string form rather than the enum. A null value in the
            // map throws NullPointerException here.
            result.putString(entry.getKey(), entry.getValue().getDownloadabilityState());
        }

        return result;
    }

    /**
     * Extract Map of {@link DownloadabilityState} values from Bundle
     *
     * @param bundle with String keys and DownloadabilityState string values
     * @return Map of extracted values where keys are Strings and values are {@link DownloadabilityState}
     */
    public static Map<String, DownloadabilityState> readMapFromBundle(final Bundle bundle) {
        final Map<String, DownloadabilityState> result = new HashMap<>();
        // Unrecognised strings, missing strings and non-string values all become CANNOT_DOWNLOAD,
        // because getString returns null for the last two. An empty bundle gives an empty map.
        for (final String key : bundle.keySet()) {
            result.put(key, DownloadabilityState.fromString(bundle.getString(key)));
        }

        return result;
    }

}
