/*
 * Describes one subtitle track: its display name, language code, file URL, type, subtype, format,
 * optional track group id and forced-narrative flag. A subtitle can be built from JSON through the
 * Jackson-annotated constructor or passed between Android components as a Parcelable. The JSON
 * path checks that its required arguments are non-null, lowercases the language code, and resolves
 * type, subtype and format strings through each enum's lookup method. writeToParcel stores the
 * enums by name, and the private parcel constructor reads every field back in the same order and
 * restores the enums with valueOf, so these two methods must change together.
 */
package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.core.subtitle.SubtitleFormat;
import com.amazon.avod.core.subtitle.SubtitleSubtype;
import com.amazon.avod.core.subtitle.SubtitleType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * POJO representing a subtitle.
 */
public class Subtitle implements Parcelable {
    private final String mDisplayName;
    private final String mLanguageCode;
    private final String mURL;
    private final String mTrackGroupId;
    private final boolean mIsForcedNarrative;
    private final SubtitleType mType;
    private final SubtitleSubtype mSubType;
    private final SubtitleFormat mFormat;

    /**
     * Constructor for POJO subtitle bundle.
     *
     * @param displayName
     *          Subtitle display name.  Cannot be null.
     * @param languageCode
     *          Subtitle language code.  Cannot be null.
     * @param url
     *          Location of subtitle file.  Cannot be null.
     */
    @JsonCreator
    public Subtitle(@JsonProperty("displayName") @Nonnull final String displayName,
                    @JsonProperty("languageCode") @Nonnull final String languageCode,
                    @JsonProperty("url") @Nonnull final String url,
                    @JsonProperty("type") @Nonnull final String type,
                    @JsonProperty("subType") @Nonnull final String subType,
                    @JsonProperty("format") @Nonnull final String format,
                    @JsonProperty("trackGroupId") @Nullable final String trackGroupId,
                    @JsonProperty("forcedNarrative") final boolean isForcedNarrative) {
        // PROTIP:  If you update this, update onto parcelable and the equals/toString as well.

        mDisplayName = Preconditions.checkNotNull(displayName, "displayName");
        // Lowercasing here makes equals and hashCode treat codes that differ only in case, such as
        // "EN" and "en", as the same subtitle. It uses the device's default locale.
        mLanguageCode = Preconditions.checkNotNull(languageCode, "languageCode").toLowerCase(Locale.getDefault());
        mURL = Preconditions.checkNotNull(url, "URL");
        // Each enum is resolved from its raw string by that enum's own lookup method, whereas the
        // parcel constructor uses valueOf.
        mType = SubtitleType.lookup(Preconditions.checkNotNull(type, "type"));
        mSubType = SubtitleSubtype.lookup(Preconditions.checkNotNull(subType, "subtype"));
        mFormat = SubtitleFormat.lookup(Preconditions.checkNotNull(format, "format"));
        // The track group id is the only reference field allowed to be null, and it is stored as
        // given.
        mTrackGroupId = trackGroupId;
        mIsForcedNarrative = isForcedNarrative;
    }

    /** @return subtitle display name. */
    @Nonnull public String getDisplayName() {
        return mDisplayName;
    }

    /** @return lowercased language code. */
    @Nonnull public String getLanguageCode() {
        return mLanguageCode;
    }

    /** @return url for subtitle file. */
    @Nonnull public String getURL() {
        return mURL;
    }

    /** @return track group id. */
    @Nullable public String getTrackGroupId() {
        return mTrackGroupId;
    }

    /** @return true if this is a forced narrative subtitle, else false */
    public boolean isForcedNarrative() {
        return mIsForcedNarrative;
    }

    /** @return type information for this subtitle. */
    public SubtitleType getType() {
        return mType;
    }

    /** @return subtype information for this subtitle. */
    public SubtitleSubtype getSubType() {
        return mSubType;
    }

    /** @return format for this subtitle. */
    public SubtitleFormat getFormat() {
        return mFormat;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
             .add("displayName", mDisplayName)
             .add("languageCode", mLanguageCode)
             .add("URL", mURL)
             .add("type", mType)
             .add("subtype", mSubType)
             .add("format", mFormat)
             .add("trackGroupId", mTrackGroupId)
             .add("isForced", mIsForcedNarrative)
             .toString();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Subtitle)) {
            return false;
        }

        final Subtitle that = (Subtitle) obj;
        // Compares all eight fields, the same set that hashCode hashes, so equal subtitles hash
        // alike.
        return Objects.equal(this.mDisplayName, that.getDisplayName())
                && Objects.equal(this.mLanguageCode, that.getLanguageCode())
                && Objects.equal(this.mURL, that.getURL())
                && Objects.equal(this.mType, that.getType())
                && Objects.equal(this.mSubType, that.getSubType())
                && Objects.equal(this.mFormat, that.getFormat())
                && Objects.equal(this.mTrackGroupId, that.getTrackGroupId())
                && this.mIsForcedNarrative == that.isForcedNarrative();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mDisplayName, mLanguageCode, mURL, mType, mSubType, mFormat, mTrackGroupId,
                                mIsForcedNarrative);
    }

    @Override
    public void writeToParcel(@Nonnull final Parcel out, final int flags) {
        out.writeString(mDisplayName);
        out.writeString(mLanguageCode);
        out.writeString(mURL);
        // Enums are written with name() so that the parcel constructor can restore them with
        // valueOf; renaming a constant breaks reading a parcel written under the old name.
        out.writeString(mType.name());
        out.writeString(mSubType.name());
        out.writeString(mFormat.name());
        // May be null: Parcel.writeString accepts null, and readString returns it as null.
        out.writeString(mTrackGroupId);
        // The flag is written as 1 or 0 because the parcel constructor reads it back by comparing
        // the int to 1.
        out.writeInt(mIsForcedNarrative ? 1 : 0);
    }

    public static final Parcelable.Creator<Subtitle> CREATOR = new Parcelable.Creator<Subtitle>() {
        @Override
        public Subtitle createFromParcel(@Nonnull final Parcel in) {
            return new Subtitle(in);
        }

        @Override
        public Subtitle[] newArray(final int size) {
            return new Subtitle[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them and assigns them directly,
     * skipping the null checks, lowercasing and lookups of the JSON constructor, because the
     * values came from a subtitle that was already built.
     */
    private Subtitle(@Nonnull final Parcel in) {
        mDisplayName = in.readString();
        mLanguageCode = in.readString();
        mURL = in.readString();
        // valueOf throws IllegalArgumentException if the string is not an exact constant name, so
        // these reads depend on writeToParcel having used name().
        mType = SubtitleType.valueOf(in.readString());
        mSubType = SubtitleSubtype.valueOf(in.readString());
        mFormat = SubtitleFormat.valueOf(in.readString());
        mTrackGroupId = in.readString();
        mIsForcedNarrative = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

}
