package com.amazon.avod.clickstream.util;

import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpers for assembling clickstream values.
 */
public final class ClickstreamDataUtils {
    private ClickstreamDataUtils() {}

    /**
     * Logs a warning when the value is longer than the service accepts; the value is still sent.
     *
     * @return true if the value is within the limit (or null).
     */
    public static boolean warnLength(@Nullable final String value, @Nonnull final String name, final int maxLength) {
        if (value != null && value.length() > maxLength) {
            DLog.warnf("Clickstream %s exceeds %d characters: %s", name, maxLength, value);
            return false;
        }
        return true;
    }

    /**
     * Adds the entry only when the value is not null.
     */
    public static void optAddValue(@Nonnull final ImmutableMap.Builder<String, String> builder,
                                   @Nonnull final String key, @Nullable final String value) {
        if (value != null) {
            builder.put(key, value);
        }
    }
}
