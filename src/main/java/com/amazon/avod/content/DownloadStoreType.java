package com.amazon.avod.content;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * How a download's content is stored: in fragments, or in a single file. {@link #toString()} is
 * what is persisted and {@link #fromString(String)} reads it back.
 */
public enum DownloadStoreType {
    FRAGMENTED("Fragmented", "F"),
    SINGLE_FILE("SingleFile", "S");

    private final String mValue;
    private final String mShortName;

    DownloadStoreType(@Nonnull final String value, @Nonnull final String shortName) {
        mValue = value;
        mShortName = shortName;
    }

    /**
     * @return the store type persisted as {@code value}; a download stored before store types
     * were recorded (null value) is fragmented.
     */
    @Nonnull
    public static DownloadStoreType fromString(@Nullable final String value) {
        if (value == null) {
            return FRAGMENTED;
        }
        for (final DownloadStoreType type : values()) {
            if (type.mValue.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown download store type: " + value);
    }

    @Nonnull
    public String getShortName() {
        return mShortName;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
