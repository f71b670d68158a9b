package com.amazon.avod.core.util;

import android.os.Parcel;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Writes and reads optional values in a {@link Parcel}.
 */
public final class ParcelableUtils {
    /** Stands for an absent value; the values themselves are never negative. */
    private static final int ABSENT = -1;

    private ParcelableUtils() {
    }

    /**
     * Writes a value that is absent or non-negative.
     */
    public static void writeOptionalNonnegativeInt(@Nonnull final Parcel dest, @Nonnull final Optional<Integer> value) {
        if (value.isPresent()) {
            Preconditions.checkArgument(value.get() >= 0, "negative value %s", value.get());
        }
        dest.writeInt(value.isPresent() ? value.get() : ABSENT);
    }

    /**
     * Reads a value written by {@link #writeOptionalNonnegativeInt(Parcel, Optional)}.
     */
    @Nonnull
    public static Optional<Integer> readOptionalNonnegativeInt(@Nonnull final Parcel parcel) {
        final int value = parcel.readInt();
        return value < 0 ? Optional.<Integer>absent() : Optional.of(value);
    }
}
