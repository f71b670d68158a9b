package com.amazon.atv.parentalcontrols;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What a restriction of a linear program asks of the customer.
 */
public enum LinearRestrictionType implements NamedEnum {
    PIN_REQUIRED("PIN_REQUIRED"),
    PIN_SETUP_REQUIRED("PIN_SETUP_REQUIRED");

    private final String mValue;

    LinearRestrictionType(@Nonnull final String value) {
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
    public static LinearRestrictionType forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final LinearRestrictionType constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
