package com.amazon.avod.drm.widevine;

import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Checks that a Widevine rights map holds every key {@link WidevineRightsParser} reads.
 */
final class WidevineLicenseRightsValidator {
    private static final ImmutableList<String> REQUIRED_KEYS = ImmutableList.of(
            "LicenseType", "PlayAllowed", "PlaybackDurationRemaining", "LicenseDurationRemaining");

    private WidevineLicenseRightsValidator() {
    }

    /**
     * @return true if every required key is present with a non-null value
     */
    static boolean validate(@Nonnull final Map<String, Object> rightsMap) {
        for (final String key : REQUIRED_KEYS) {
            if (rightsMap.get(key) == null) {
                DLog.errorf("Widevine rights map lacks %s: %s", key, rightsMap.keySet());
                return false;
            }
        }
        return true;
    }
}
