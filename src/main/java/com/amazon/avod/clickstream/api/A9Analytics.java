/*
 * Holds an immutable snapshot of A9 search fields and carries them between components, by Parcel
 * or by Java serialization. Equality and hashing rest only on the field map. A Parcel round trip
 * writes the map with writeToParcel, and CREATOR reads it into a fresh map and rebuilds the object
 * through the constructor.
 */
package com.amazon.avod.clickstream.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The A9 search fields of a search result click (keyword, search prefix, result count, position,
 * ...), sent in the event's {@code A9SearchFields} container.
 */
public final class A9Analytics implements Parcelable, Serializable {
    private final ImmutableMap<String, String> mFields;

    public A9Analytics(@Nonnull final Map<String, String> fields) {
        // copyOf takes a snapshot, so later changes to the caller's map do not show here; Guava's
        // copyOf throws on any null key or value.
        mFields = ImmutableMap.copyOf(Preconditions.checkNotNull(fields, "fields"));
    }

    @Nonnull
    public ImmutableMap<String, String> getFields() {
        return mFields;
    }

    @Override
    public boolean equals(final Object obj) {
        // Map equality ignores entry order, so two instances with the same pairs in a different
        // order compare equal.
        return obj instanceof A9Analytics && mFields.equals(((A9Analytics) obj).mFields);
    }

    @Override
    public int hashCode() {
        return mFields.hashCode();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("fields", mFields).toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeMap(mFields);
    }

    public static final Creator<A9Analytics> CREATOR = new Creator<A9Analytics>() {
        @Override
        public A9Analytics createFromParcel(final Parcel source) {
            // The map read back goes through the constructor, which copies it into an immutable
            // map again, just as a directly built instance would.
            final Map<String, String> fields = new LinkedHashMap<>();
            source.readMap(fields, A9Analytics.class.getClassLoader());
            return new A9Analytics(fields);
        }

        @Override
        public A9Analytics[] newArray(final int size) {
            return new A9Analytics[size];
        }
    };
}
