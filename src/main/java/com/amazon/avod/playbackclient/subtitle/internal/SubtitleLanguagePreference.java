/*
 * Holds a wanted language code and subtitle type as a fixed pair.
 * SubtitleLanguage.doesFitLanguagePreference matches a track against it by equal code and
 * identical type.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.core.subtitle.SubtitleType;
import com.google.common.base.MoreObjects;

import javax.annotation.Nullable;

/**
 * The language and subtitle type that a user would like to see.
 */
public class SubtitleLanguagePreference {
    /**
     * May be null when no language was stored; a null code then matches no track, because
     * String.equals(null) is false.
     */
    private final String mLanguageCode;
    private final SubtitleType mSubtitleType;

    public SubtitleLanguagePreference(@Nullable final String languageCode, @Nullable final SubtitleType subtitleType) {
        mLanguageCode = languageCode;
        mSubtitleType = subtitleType;
    }

    @Nullable
    public String getLanguageCode() {
        return mLanguageCode;
    }

    @Nullable
    public SubtitleType getSubtitleType() {
        return mSubtitleType;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("languageCode", mLanguageCode)
                .add("subtitleType", mSubtitleType)
                .toString();
    }
}
