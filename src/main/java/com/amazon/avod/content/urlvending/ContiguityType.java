package com.amazon.avod.content.urlvending;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Whether the fragments of a URL set follow on from each other in time.
 */
public enum ContiguityType {
    Contiguous("Contiguous"),
    Discontiguous("Discontiguous");

    private final String mValue;

    ContiguityType(@Nonnull final String value) {
        mValue = value;
    }

    @Nonnull
    public String getValue() {
        return mValue;
    }

    /**
     * @return the constant whose value is {@code value} (ignoring case and surrounding space), or
     * null when there is none, as for an empty value.
     */
    @Nullable
    public static ContiguityType forValue(@Nullable final String value) {
        if (value == null) {
            return null;
        }
        for (final ContiguityType constant : values()) {
            if (constant.mValue.equalsIgnoreCase(value.trim())) {
                return constant;
            }
        }
        return null;
    }
}
