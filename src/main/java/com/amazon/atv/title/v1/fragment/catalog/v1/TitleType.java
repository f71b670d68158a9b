package com.amazon.atv.title.v1.fragment.catalog.v1;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Type of a title.
 */
public enum TitleType implements NamedEnum {
    MOVIE("MOVIE"),
    SHOW("SHOW"),
    SEASON("SEASON"),
    EPISODE("EPISODE");

    private final String mValue;

    TitleType(@Nonnull final String value) {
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
    public static TitleType forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        for (final TitleType constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
