package com.amazon.avod.playbackclient.audiotrack;

import com.google.common.base.MoreObjects;

import javax.annotation.Nullable;

/**
 * Audio Track Preferences.
 *
 * null is allowed for any part of the preference.
 */
public class AudioTrackPreference {

    /**
     * All three fields are stored exactly as given, with no validation or trimming. Empty strings
     * are kept and are not turned into null.
     */
    private final String mLanguageCode;
    private final String mSubtype;
    private final String mIndex;

    /**
     * @param languageCode Language code for the audio track
     * @param subtype Subtype of the audio track
     * @param index Index of the audio track
     */
    public AudioTrackPreference(@Nullable final String languageCode, @Nullable final String subtype, @Nullable final String index) {
        this.mLanguageCode = languageCode;
        this.mSubtype = subtype;
        this.mIndex = index;
    }

    /**
     * @return The Language Code for the audio track, or null if not set.
     */
    @Nullable
    public String getLanguageCode() {
        return mLanguageCode;
    }

    /**
     * @return The subtype for the audio track, or null if not set.
     */
    @Nullable
    public String getSubtype() {
        return mSubtype;
    }

    /**
     * @return The index for the audio track, or null if not set.
     */
    @Nullable
    public String getIndex() {
        return mIndex;
    }

    /**
     * Used when preferences are logged. Null parts print as "null" and are not left out.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("languageCode", getLanguageCode())
                .add("subtype", getSubtype())
                .add("index", getIndex())
                .toString();
    }
}
