package com.amazon.avod.core.subtitle;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The file format of a subtitle track.
 */
public enum SubtitleFormat {
    DFXP;

    /**
     * @return the constant named {@code value} (case ignored); DFXP for a value this app does not know.
     */
    @Nonnull
    public static SubtitleFormat lookup(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final SubtitleFormat constant : values()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        DLog.warnf("Unknown SubtitleFormat %s, using %s", value, DFXP);
        return DFXP;
    }
}
