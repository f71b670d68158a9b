package com.amazon.avod.core.subtitle;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The kind of a subtitle track.
 */
public enum SubtitleType {
    SUBTITLE,
    CAPTION,
    AUDIO;

    /**
     * @return the constant named {@code value} (case ignored); SUBTITLE for a value this app does not know.
     */
    @Nonnull
    public static SubtitleType lookup(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final SubtitleType constant : values()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        DLog.warnf("Unknown SubtitleType %s, using %s", value, SUBTITLE);
        return SUBTITLE;
    }
}
