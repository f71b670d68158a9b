/*
 * Describes a change in timed text settings: whether subtitles are on, plus an optional language
 * code, type and subtype. equals and hashCode compare all four fields, so two events built from
 * the same settings are equal and hash alike.
 */
package com.amazon.avod.playback.event.playback;

import android.text.TextUtils;

import javax.annotation.Nullable;

/**
 * Event to notify a timed text change
 */
public class TimedTextChangedEvent {

    public enum AloysiusTimedTextType {
        Subtitle,
        Caption,
        ForcedNarrative
    }

    public enum AloysiusTimedTextSubtype {
        Dialog,
        Commentary,
        Descriptive
    }

    /**
     * Assigned only in the constructor and never changed afterwards, which keeps the hash code
     * stable.
     */
    private boolean mIsSubtitlesEnabled;
    @Nullable private String mLanguageCode;
    @Nullable private AloysiusTimedTextType mSubtitleType;
    @Nullable private AloysiusTimedTextSubtype mSubtitleSubtype;

    /**
     * Default constructor of TimedTextChangedEvent
     *
     * @param isSubtitlesEnabled true if subtitles are enabled, false otherwise
     * @param languageCode       language code of the new subtitles
     * @param subtitleType       subtitle type of the new subtitles
     * @param subtitleSubtype    subtitle subtype of the new subtitles
     */
    public TimedTextChangedEvent(boolean isSubtitlesEnabled, @Nullable String languageCode,
                                 @Nullable AloysiusTimedTextType subtitleType,
                                 @Nullable AloysiusTimedTextSubtype subtitleSubtype) {
        this.mIsSubtitlesEnabled = isSubtitlesEnabled;
        this.mLanguageCode = languageCode;
        this.mSubtitleType = subtitleType;
        this.mSubtitleSubtype = subtitleSubtype;
    }

    public boolean isSubtitlesEnabled() {
        return mIsSubtitlesEnabled;
    }

    @Nullable public String getLanguageCode() {
        return mLanguageCode;
    }

    @Nullable public AloysiusTimedTextType getSubtitleType() {
        return mSubtitleType;
    }

    @Nullable public AloysiusTimedTextSubtype getSubtitleSubtype() {
        return mSubtitleSubtype;
    }

    @Override
    public boolean equals(Object otherObj) {
        if (otherObj == this) {
            return true;
        }
        if (!(otherObj instanceof TimedTextChangedEvent)) {
            return false;
        }
        TimedTextChangedEvent object = (TimedTextChangedEvent) otherObj;
        // TextUtils.equals treats two null language codes as equal. The enum fields are compared
        // by identity, which is exact for enum constants and also matches two nulls.
        return (mIsSubtitlesEnabled == object.mIsSubtitlesEnabled)
                && TextUtils.equals(mLanguageCode, object.mLanguageCode)
                && mSubtitleType == object.mSubtitleType
                && mSubtitleSubtype == object.mSubtitleSubtype;
    }

    @Override
    public int hashCode() {
        // Joins all four fields into one string and hashes it, with null fields appearing as
        // "null". For example, true, "en", Subtitle, Dialog gives "trueenSubtitleDialog". Equal
        // events build the same string, so their hash codes agree with equals.
        return (mIsSubtitlesEnabled + mLanguageCode + mSubtitleType + mSubtitleSubtype).hashCode();
    }
}
