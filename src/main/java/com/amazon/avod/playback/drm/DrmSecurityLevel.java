package com.amazon.avod.playback.drm;

import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Enumeration of Drm Security levels.
 */
public enum DrmSecurityLevel {

    /**
     * For the first three levels the string differs from the constant name: "L1" gives LEVEL_1,
     * while "LEVEL_1" matches nothing and gives UNKNOWN.
     */
    LEVEL_1("L1"),
    LEVEL_2("L2"),
    LEVEL_3("L3"),
    NOT_PROVISIONED("NOT_PROVISIONED"),
    SL_150("SL_150"),
    SL_2000("SL_2000"),
    SL_3000("SL_3000"),
    UNKNOWN("UNKNOWN");

    /** String representation of the SecurityLevel */
    private final String mSecurityLevelString;

    private DrmSecurityLevel(final String securityLevelString) {
        mSecurityLevelString = securityLevelString;
    }

    /**
     * Finds the corresponding DRM security level for an input string value.
     *
     * @param securityLevel String representation of the security level
     * @return  {@link DrmSecurityLevel} for the input string, {@link #UNKNOWN} if none matches
     */
    @Nonnull
    public static DrmSecurityLevel fromSecurityLevelString(@Nullable final String securityLevel) {
        if (securityLevel == null) {
            // Null gives UNKNOWN without logging. Only unmatched non-null input is logged.
            return UNKNOWN;
        }

        // Trimmed once and compared case-insensitively, so " l2 " gives LEVEL_2.
        final String trimmedSecurityLevel = securityLevel.trim();
        if (trimmedSecurityLevel.equalsIgnoreCase(LEVEL_1.toString())) {
            return LEVEL_1;
        } else if (trimmedSecurityLevel.equalsIgnoreCase(LEVEL_2.toString())) {
            return LEVEL_2;
        } else if (trimmedSecurityLevel.equalsIgnoreCase(LEVEL_3.toString())) {
            return LEVEL_3;
        } else if (trimmedSecurityLevel.equalsIgnoreCase(NOT_PROVISIONED.toString())) {
            return NOT_PROVISIONED;
        } else if (trimmedSecurityLevel.equalsIgnoreCase(SL_150.toString())) {
            return SL_150;
        } else if (trimmedSecurityLevel.equalsIgnoreCase(SL_2000.toString())) {
            return SL_2000;
        } else if (trimmedSecurityLevel.equalsIgnoreCase(SL_3000.toString())) {
            return SL_3000;
        } else {
            // Logs the untrimmed input. "UNKNOWN" also lands here, since it has no branch of its
            // own.
            DLog.warnf("No matching Drm security level found for: %s", securityLevel);
            return UNKNOWN;
        }
    }

    @Nonnull
    @Override
    public String toString() {
        // Returns the mapping string, not name(). fromSecurityLevelString matches against it.
        return mSecurityLevelString;
    }

}
