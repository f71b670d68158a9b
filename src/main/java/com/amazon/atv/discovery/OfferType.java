package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Offer type of a faceted carousel's facet. The app names none of its values; a value read is reported as unknown and left out.
 */
public enum OfferType implements NamedEnum {
    ;

    private final String mValue;

    OfferType(@Nonnull final String value) {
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
    public static OfferType forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final OfferType constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
