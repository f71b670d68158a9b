package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Kind of video material a title's playback resources are asked for.
 */
public enum VideoMaterialType implements NamedEnum {
    Feature("Feature"),
    Trailer("Trailer"),
    LiveStreaming("LiveStreaming"),
    External("External"),
    ValueAdded("ValueAdded");

    private final String mValue;

    VideoMaterialType(@Nonnull final String value) {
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
    public static VideoMaterialType forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final VideoMaterialType constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
