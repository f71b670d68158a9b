package com.amazon.avod.drm.playready;

import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Checks that a PlayReady rights map holds every key {@link PlayReadyRightsParser} reads without
 * its own check.
 */
final class PlayReadyLicenseRightsValidator {
    private static final ImmutableList<String> REQUIRED_KEYS = ImmutableList.of(
            "NumDates", "NumCounts", "Category");

    private PlayReadyLicenseRightsValidator() {
    }

    /**
     * @return true if every required key is present with a non-null value
     */
    static boolean validate(@Nonnull final Map<String, Object> rightsMap) {
        for (final String key : REQUIRED_KEYS) {
            if (rightsMap.get(key) == null) {
                DLog.errorf("PlayReady rights map lacks %s: %s", key, rightsMap.keySet());
                return false;
            }
        }
        return true;
    }
}
