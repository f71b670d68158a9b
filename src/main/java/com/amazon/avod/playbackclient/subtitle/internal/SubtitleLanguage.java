package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.core.Subtitle;
import com.amazon.avod.core.subtitle.SubtitleSubtype;
import com.amazon.avod.core.subtitle.SubtitleType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A subtitle language the user can pick, as offered by one subtitle track. Two are equal when
 * their tracks are.
 */
public class SubtitleLanguage {
    private final Subtitle mSubtitle;

    public SubtitleLanguage(@Nonnull final Subtitle subtitle) {
        mSubtitle = Preconditions.checkNotNull(subtitle, "subtitle");
    }

    @Nonnull
    public String getLanguageCode() {
        return mSubtitle.getLanguageCode();
    }

    @Nullable
    public String getDisplayName() {
        return mSubtitle.getDisplayName();
    }

    public SubtitleType getSubtitleType() {
        return mSubtitle.getType();
    }

    public SubtitleSubtype getSubtitleSubtype() {
        return mSubtitle.getSubType();
    }

    @Nullable
    public String getTrackGroupId() {
        return mSubtitle.getTrackGroupId();
    }

    /**
     * @return whether the track holds forced narratives (text for foreign dialogue) rather than
     * full subtitles.
     */
    public boolean isForced() {
        return mSubtitle.isForcedNarrative();
    }

    /**
     * @return whether this language is exactly the preferred one: the same language code and the
     * same subtitle type.
     */
    public boolean doesFitLanguagePreference(@Nonnull final SubtitleLanguagePreference preference) {
        Preconditions.checkNotNull(preference, "preference");
        return getLanguageCode().equals(preference.getLanguageCode()) && getSubtitleType() == preference.getSubtitleType();
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof SubtitleLanguage && mSubtitle.equals(((SubtitleLanguage) other).mSubtitle);
    }

    @Override
    public int hashCode() {
        return mSubtitle.hashCode();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("subtitle", mSubtitle).toString();
    }
}
