package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Outcome of one entry of a download service call.
 */
public enum ResponseStatusType implements NamedEnum {
    SUCCESS("SUCCESS"),
    FAILURE("FAILURE");

    private final String mValue;

    ResponseStatusType(@Nonnull final String value) {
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
    public static ResponseStatusType forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final ResponseStatusType constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
