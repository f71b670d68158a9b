package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * How a stream's fragments are laid out.
 */
public enum FragmentRepresentation implements NamedEnum {
    SeparateFile("SeparateFile");

    private final String mValue;

    FragmentRepresentation(@Nonnull final String value) {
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
    public static FragmentRepresentation forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final FragmentRepresentation constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
