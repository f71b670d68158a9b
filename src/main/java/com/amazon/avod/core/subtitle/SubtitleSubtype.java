package com.amazon.avod.core.subtitle;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * What a subtitle track transcribes: the dialog, a description of the picture, or a commentary.
 */
public enum SubtitleSubtype {
    DIALOG,
    DESCRIPTIVE,
    COMMENTARY;

    /**
     * @return the constant named {@code value} (case ignored); DIALOG for a value this app does not know.
     */
    @Nonnull
    public static SubtitleSubtype lookup(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final SubtitleSubtype constant : values()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        DLog.warnf("Unknown SubtitleSubtype %s, using %s", value, DIALOG);
        return DIALOG;
    }
}
