/*
 * Immutable value describing one audio track, built by Jackson from JSON properties or by direct
 * construction. The constructor turns every null string into an empty one, so each string getter
 * returns a non-null value. Equality and hashing cover all seven fields, while
 * toAudioTrackPreference carries only the language code, subtype and index.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.playbackclient.audiotrack.AudioTrackPreference;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This value type is to package together audio track ID, display name, and locale. Missing string
 * fields are stored as empty strings.
 */
public class AudioTrackMetadata {
    private final String mAudioTrackId;
    private final String mDisplayName;
    private final boolean mIsDefaultTrack;
    private final String mTrackGroupId;
    private final String mLanguageCode;
    private final String mSubtype;
    private final String mIndex;

    /**
     * Each parameter binds to the JSON property named in its annotation. A missing string property
     * arrives as null and becomes an empty string, while a missing isDefaultAudioTrack yields
     * false under Jackson's default handling of primitives.
     */
    @JsonCreator
    public AudioTrackMetadata(
            @JsonProperty("audioTrackId") @Nullable final String audioTrackId,
            @JsonProperty("trackGroupId") @Nullable final String trackGroupId,
            @JsonProperty("displayName") @Nullable final String displayName,
            @JsonProperty("languageCode") @Nullable final String languageCode,
            @JsonProperty("isDefaultAudioTrack") final boolean isDefault,
            @JsonProperty("subtype") @Nullable final String subtype,
            @JsonProperty("index") @Nullable final String index) {
        mAudioTrackId   = Strings.nullToEmpty(audioTrackId);
        mTrackGroupId   = Strings.nullToEmpty(trackGroupId);
        mDisplayName    = Strings.nullToEmpty(displayName);
        mLanguageCode   = Strings.nullToEmpty(languageCode);
        mIsDefaultTrack = isDefault;
        mSubtype        = Strings.nullToEmpty(subtype);
        mIndex          = Strings.nullToEmpty(index);
    }

    @Nonnull public String getAudioTrackId() {
        return mAudioTrackId;
    }

    @Nonnull public String getTrackGroupId() {
        return mTrackGroupId;
    }

    @Nonnull public String getDisplayName() {
        return mDisplayName;
    }

    @Nonnull public String getLanguageCode() {
        return mLanguageCode;
    }

    public boolean getIsDefaultAudioTrack() {
        return mIsDefaultTrack;
    }

    @Nonnull public String getSubtype() {
        return mSubtype;
    }

    @Nonnull public String getIndex() {
        return mIndex;
    }

    /**
     * @return a new {@link AudioTrackPreference} for this audio track.
     */
    @Nonnull public AudioTrackPreference toAudioTrackPreference() {
        // Track ID, group ID, display name and the default flag are not passed on, so tracks that
        // differ only in those fields yield preferences built from the same three values.
        return new AudioTrackPreference(mLanguageCode, mSubtype, mIndex);
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof AudioTrackMetadata)) {
            return false;
        }
        final AudioTrackMetadata o = (AudioTrackMetadata) object;

        // Display name and the default flag take part too, so two entries with the same track ID
        // but different display names are not equal. Since no string field can be null,
        // Objects.equal acts as a plain equals here.
        return Objects.equal(mAudioTrackId, o.mAudioTrackId)
            && Objects.equal(mTrackGroupId, o.mTrackGroupId)
            && Objects.equal(mDisplayName, o.mDisplayName)
            && Objects.equal(mLanguageCode, o.mLanguageCode)
            && Objects.equal(mIsDefaultTrack, o.mIsDefaultTrack)
            && Objects.equal(mSubtype, o.mSubtype)
            && Objects.equal(mIndex, o.mIndex);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the seven fields that equals compares, which keeps the two consistent for
        // hash-based collections.
        return Objects.hashCode(
                mAudioTrackId,
                mTrackGroupId,
                mDisplayName,
                mLanguageCode,
                mIsDefaultTrack,
                mSubtype,
                mIndex);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("audioTrackId", getAudioTrackId())
                .add("displayName",  getDisplayName())
                .add("isDefaultTrack", getIsDefaultAudioTrack())
                .add("trackGroupId", getTrackGroupId())
                .add("languageCode", getLanguageCode())
                .add("subtype",      getSubtype())
                .add("index",        getIndex())
                .toString();
    }
}
