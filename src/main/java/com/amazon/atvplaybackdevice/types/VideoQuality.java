package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Video quality of a stream.
 */
public enum VideoQuality implements NamedEnum {
    SD("SD"),
    HD("HD"),
    UHD("UHD");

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
