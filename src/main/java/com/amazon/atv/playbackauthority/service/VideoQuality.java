package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A playback authority enum value (VideoQuality). The app names none of its values; a value read is reported as unknown and left out.
 */
public enum VideoQuality implements NamedEnum {
    ;

    private final String mValue;

    VideoQuality(@Nonnull final String value) {
        mValue = value;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    /**
     * @return the constant whose value is {@code value}, or null when there is none.
     */
    @Nullable
    public static VideoQuality forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final VideoQuality constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
