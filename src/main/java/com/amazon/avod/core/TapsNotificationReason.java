package com.amazon.avod.core;

import com.google.common.base.Converter;
import com.google.common.base.Enums;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>The reason this notification is being shown.</p>
 */
public enum TapsNotificationReason {
    /**
     * Used when the given reason is null or not a valid value of this enum.
     */
    UNDEFINED,

    /**
     * Default message.
     */
    DEFAULT,

    /**
     * Indicates that a selected offer is not available.
     */
    OFFER_SUPPRESSION,

    /**
     * Indicates that playback is not available.
     */
    PLAYBACK_SUPPRESSION,

    /**
     * Indicates that download is not available.
     */
    DOWNLOAD_SUPPRESSION;

    /**
     * Guava converter backed by the enum's valueOf, so matching is exact and case sensitive on
     * constant names.
     */
    private static final Converter<String, TapsNotificationReason> LOOKUP = Enums.stringConverter(TapsNotificationReason.class);

    /**
     * Convert string to {@link com.amazon.avod.core.TapsNotificationReason}
     * @param reason The name of the reason
     * @return The matching TapsNotificationReason when found, otherwise UNDEFINED
     */
    @Nonnull
    public static TapsNotificationReason lookup(@Nullable final String reason) {
        // A Guava Converter passes null through as null. Without this check, lookup could return
        // null.
        if (reason == null) {
            return UNDEFINED;
        }

        try {
            return LOOKUP.convert(reason);
        } catch (IllegalArgumentException ex) {
            // valueOf throws for names that match no constant; those names map to UNDEFINED.
            return UNDEFINED;
        }
    }
}
