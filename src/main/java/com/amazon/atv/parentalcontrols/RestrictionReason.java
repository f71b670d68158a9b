package com.amazon.atv.parentalcontrols;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Why a linear program is restricted.
 */
public enum RestrictionReason implements NamedEnum {
    TIME_RESTRICTED_RATING("TIME_RESTRICTED_RATING");

    private final String mValue;

    RestrictionReason(@Nonnull final String value) {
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
    public static RestrictionReason forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final RestrictionReason constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
