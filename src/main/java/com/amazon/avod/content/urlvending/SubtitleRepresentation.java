package com.amazon.avod.content.urlvending;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * How the subtitles of a URL set are delivered: in files of their own, or inside the media fragments.
 */
public enum SubtitleRepresentation {
    SeparateFile("SeparateFile"),
    Embedded("Embedded");

    private final String mValue;

    SubtitleRepresentation(@Nonnull final String value) {
        mValue = value;
    }

    @Nonnull
    public String getValue() {
        return mValue;
    }

    /**
     * @return the constant whose value is {@code value} (ignoring case and surrounding space), or
     * null when there is none, as for an empty value.
     */
    @Nullable
    public static SubtitleRepresentation forValue(@Nullable final String value) {
        if (value == null) {
            return null;
        }
        for (final SubtitleRepresentation constant : values()) {
            if (constant.mValue.equalsIgnoreCase(value.trim())) {
                return constant;
            }
        }
        return null;
    }
}
