package com.amazon.avod.content.urlvending;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * How the fragments of a URL set are stored: each in a file of its own, or all in one file.
 */
public enum FragmentRepresentation {
    SeparateFile("SeparateFile"),
    SingleFile("SingleFile");

    private final String mValue;

    FragmentRepresentation(@Nonnull final String value) {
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
    public static FragmentRepresentation forValue(@Nullable final String value) {
        if (value == null) {
            return null;
        }
        for (final FragmentRepresentation constant : values()) {
            if (constant.mValue.equalsIgnoreCase(value.trim())) {
                return constant;
            }
        }
        return null;
    }
}
