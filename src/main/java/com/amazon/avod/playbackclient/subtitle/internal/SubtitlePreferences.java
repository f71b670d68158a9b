/*
 * Holds the user's subtitle settings as a mutable bean with no checks: each setter stores its
 * value as given, and getLanguage packs the stored code and type together for matching against
 * tracks. Fields start at Java defaults (off, null, 0) except the preset source, which starts at
 * DEFAULT, and the settings flag, which starts enabled.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.core.subtitle.SubtitleType;
import com.amazon.avod.playbackclient.subtitle.SubtitlePresetSource;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The user's subtitle settings, as read from and written to {@link SubtitleConfig}.
 */
public class SubtitlePreferences {
    private boolean mSubtitlesEnabled;
    private String mLanguageCode;
    private SubtitleType mSubtitleType;
    /**
     * No range is kept here; SubtitleTextSizeRationalizer maps a value into 50 to 200 in steps of
     * 25, so 110 becomes 100 and 300 becomes 200.
     */
    private int mFontScaleInPercent;
    private int mPresetNumber;
    private SubtitlePresetSource mPresetSource = SubtitlePresetSource.DEFAULT;
    /**
     * Starts true, so display setting overrides apply from the start, since
     * areDisplaySettingOverridesEnabled reads this same field.
     */
    private boolean mSubtitlesSettingsEnabled = true;

    public boolean areSubtitlesEnabled() {
        return mSubtitlesEnabled;
    }

    public void setSubtitlesEnabled(final boolean subtitlesEnabled) {
        mSubtitlesEnabled = subtitlesEnabled;
    }

    @Nullable
    public String getLanguageCode() {
        return mLanguageCode;
    }

    public void setLanguageCode(@Nullable final String languageCode) {
        mLanguageCode = languageCode;
    }

    @Nullable
    public SubtitleType getSubtitleType() {
        return mSubtitleType;
    }

    public void setSubtitleType(@Nullable final SubtitleType subtitleType) {
        mSubtitleType = subtitleType;
    }

    /**
     * @return the preferred language and type together, as the language picker matches them.
     */
    @Nonnull
    public SubtitleLanguagePreference getLanguage() {
        // Builds a new object on each call, so later setter calls do not change a preference
        // already handed out.
        return new SubtitleLanguagePreference(mLanguageCode, mSubtitleType);
    }

    public int getFontScaleInPercent() {
        return mFontScaleInPercent;
    }

    public void setFontScaleInPercent(final int fontScaleInPercent) {
        mFontScaleInPercent = fontScaleInPercent;
    }

    public int getPresetNumber() {
        return mPresetNumber;
    }

    public void setPresetNumber(final int presetNumber) {
        mPresetNumber = presetNumber;
    }

    public SubtitlePresetSource getPresetSource() {
        return mPresetSource;
    }

    public void setPresetSource(final SubtitlePresetSource presetSource) {
        mPresetSource = presetSource;
    }

    public boolean areSubtitlesSettingsEnabled() {
        return mSubtitlesSettingsEnabled;
    }

    public void setSubtitlesSettingsEnabled(final boolean subtitlesSettingsEnabled) {
        mSubtitlesSettingsEnabled = subtitlesSettingsEnabled;
    }

    /**
     * @return whether the user's own preset and font size apply over the presentation's styles;
     *         they do while the subtitle settings are enabled.
     */
    public boolean areDisplaySettingOverridesEnabled() {
        return mSubtitlesSettingsEnabled;
    }
}
