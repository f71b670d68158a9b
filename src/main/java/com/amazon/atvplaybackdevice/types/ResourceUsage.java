package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Whether playback resources are used at once or cached for later.
 */
public enum ResourceUsage implements NamedEnum {
    ImmediateConsumption("ImmediateConsumption"),
    CacheResources("CacheResources");

    private final String mValue;

    ResourceUsage(@Nonnull final String value) {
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
    public static ResourceUsage forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final ResourceUsage constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
