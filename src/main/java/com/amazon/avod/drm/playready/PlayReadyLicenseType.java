package com.amazon.avod.drm.playready;

import javax.annotation.Nullable;

/**
 * The licence categories PlayReady reports for a stored licence (the "Category" of its
 * constraints), in the order of their numeric values.
 */
public enum PlayReadyLicenseType {
    NORIGHT,
    UNLIM,
    COUNT,
    FROM,
    UNTIL,
    FROM_UNTIL,
    COUNT_FROM,
    COUNT_UNTIL,
    COUNT_FROM_UNTIL,
    EXPIRATION_AFTER_FIRSTUSE,
    FORCE_SYNC,
    NOT_FOUND,
    ENTRY_MARKED_FOR_DELETION;

    /**
     * @param numericString the category as a decimal number
     * @return its licence type, or null for a number outside the known categories
     * @throws NumberFormatException when the string is not a number
     */
    @Nullable
    public static PlayReadyLicenseType fromNumericString(final String numericString) {
        final int value = Integer.parseInt(numericString.trim());
        return value >= 0 && value < values().length ? values()[value] : null;
    }
}
