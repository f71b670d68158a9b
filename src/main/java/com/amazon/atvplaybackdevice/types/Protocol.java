package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Protocol of the URLs vended for a resource.
 */
public enum Protocol implements NamedEnum {
    Https("Https");

    private final String mValue;

    Protocol(@Nonnull final String value) {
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
    public static Protocol forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final Protocol constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
