package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Error code the download service gives for a failed entry. The app names none of its values, so every value read is reported as unknown and left out.
 */
public enum ErrorCodeType implements NamedEnum {
    ;

    private final String mValue;

    ErrorCodeType(@Nonnull final String value) {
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
    public static ErrorCodeType forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final ErrorCodeType constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
