package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Frame rate class of a stream.
 */
public enum FrameRate implements NamedEnum {
    High("High"),
    Standard("Standard"),
    Low("Low");

    private final String mValue;

    FrameRate(@Nonnull final String value) {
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
    public static FrameRate forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final FrameRate constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
