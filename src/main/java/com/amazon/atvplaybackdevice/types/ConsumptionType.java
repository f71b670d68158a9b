package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Whether playback resources are for streaming or for a download.
 */
public enum ConsumptionType implements NamedEnum {
    Streaming("Streaming"),
    Download("Download");

    private final String mValue;

    ConsumptionType(@Nonnull final String value) {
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
    public static ConsumptionType forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final ConsumptionType constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
