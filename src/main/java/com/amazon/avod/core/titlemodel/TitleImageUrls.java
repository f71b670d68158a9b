package com.amazon.avod.core.titlemodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class encapsulates mapping between Image type and URL.
 */
@JsonDeserialize(builder = TitleImageUrls.Builder.class)
public class TitleImageUrls implements Parcelable, Serializable {
    public static final Parcelable.Creator<TitleImageUrls> CREATOR = new ParcelableCreator();

    /**
     * It defines list of image types.
     */
    public enum ImageUrlType {
        TITLE,
        LEGACY,
        LEGACY_PRIME,
        WIDE,
        WIDE_PRIME,
        HERO,
        SEASON_HERO,
            ;

        /**
         * @return the type whose name equals the given name, or null if there is none.
         */
        @Nullable
        public static ImageUrlType lookup(@Nullable final String typeName) {
            // This is an exact, case-sensitive match on the constant name. A null name matches
            // nothing and yields null.
            for (final ImageUrlType type : values()) {
                if (type.name().equals(typeName)) {
                    return type;
                }
            }
            return null;
        }
    }

    private final ImmutableMap<ImageUrlType, String> mImageUrls;

    TitleImageUrls(@Nonnull final ImmutableMap<ImageUrlType, String> imageUrls) {
        mImageUrls = Preconditions.checkNotNull(imageUrls, "imageUrls");
    }

    /**
     * @param imageUrlType The ImageUrlType whose URL is to be returned as Optional String.
     * @return return ImageUrl as Optional String.
     */
    @Nonnull
    public Optional<String> get(@Nonnull final ImageUrlType imageUrlType) {
        // Fails fast on a null type. An unknown key gives an absent value.
        return Optional.fromNullable(mImageUrls.get(Preconditions.checkNotNull(imageUrlType, "imageUrlType")));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof TitleImageUrls)) {
            return false;
        }

        TitleImageUrls that = (TitleImageUrls) other;
        // ImmutableMap equality compares entries only, so insertion order does not matter. A map
        // rebuilt from a parcel still equals the original.
        return Objects.equal(this.mImageUrls, that.mImageUrls);
    }

    /**
     * @return The hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(mImageUrls);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Enum keys and String values travel as generic parcel values. createFromParcel reads them
        // back with this class's loader.
        dest.writeMap(mImageUrls);
    }

    /**
     * Use {@link Builder} to create an instance of {@link TitleImageUrls}
     */
    @JsonPOJOBuilder
    public static class Builder {
        /**
         * ImmutableMap.Builder rejects duplicate keys at build(). Adding the same type twice with
         * non-empty URLs makes build() throw IllegalArgumentException.
         */
        private final ImmutableMap.Builder<ImageUrlType, String> mImageUrls = ImmutableMap.builder();

        /**
         * Adds {@link ImageUrlType} along with its respective URL.
         *
         * @param imageUrlType The ImageUrlType that is to be associated.
         * @param imageUrl The URL corresponding to ImageUrlType.
         * @return An instance of {@link Builder}.
         */
        public Builder addImageUrl(@Nonnull final ImageUrlType imageUrlType, @Nullable final String imageUrl) {
            Preconditions.checkNotNull(imageUrlType, "imageUrlType");

            // Null or empty URLs are dropped, so get() reports them as absent rather than as an
            // empty string.
            if (!Strings.isNullOrEmpty(imageUrl)) {
                mImageUrls.put(imageUrlType, imageUrl);
            }
            return this;
        }

        /**
         * Adds {@link ImageUrlType} along with its respective URL.
         *
         * @param imageUrlType The name of the ImageUrlType that is to be associated.
         * @param imageUrl The URL corresponding to ImageUrlType.
         * @return An instance of {@link Builder}.
         */
        @JsonAnySetter
        public Builder addImageUrl(@Nonnull final String imageUrlType, @Nullable final String imageUrl) {
            // Every unmapped JSON property comes through here. Names with no matching ImageUrlType
            // are skipped, so extra keys do not fail deserialization.
            final ImageUrlType imageType = ImageUrlType.lookup(imageUrlType);
            if (imageType == null) {
                return this;
            }
            return addImageUrl(imageType, imageUrl);
        }

        /**
         * @return An instance of {@link TitleImageUrls}.
         */
        public TitleImageUrls build() {
            return new TitleImageUrls(mImageUrls.build());
        }
    }

    private static class ParcelableCreator implements Parcelable.Creator<TitleImageUrls> {
        @Override
        public TitleImageUrls createFromParcel(final Parcel source) {
            // readHashMap loses insertion order, and copyOf keeps whatever order the HashMap
            // iterates in.
            return new TitleImageUrls(
                    ImmutableMap.copyOf(source.readHashMap(TitleImageUrls.class.getClassLoader())));
        }

        @Override
        public TitleImageUrls[] newArray(final int size) {
            return new TitleImageUrls[size];
        }
    }

}
