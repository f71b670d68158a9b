package com.amazon.atv.schedule;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Time zone of a schedule time.
 */
public enum TimeZone implements NamedEnum {
    GMT("GMT"),
    UTC("UTC");

    private final String mValue;

    TimeZone(@Nonnull final String value) {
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
    public static TimeZone forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final TimeZone constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
