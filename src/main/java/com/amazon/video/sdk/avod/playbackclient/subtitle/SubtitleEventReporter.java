/*
 * Turns a subtitle selection into a TimedTextChangedEvent and passes it to an optional
 * AloysiusTimedTextReporter. The language code, type and subtype are each derived from the
 * SubtitleLanguage, and all three are null when no language is given. It extends
 * BasePlaybackStateEventListener but overrides none of its callbacks, so as a state listener it
 * does nothing.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle;

import com.amazon.avod.core.subtitle.SubtitleType;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusTimedTextReporter;
import com.amazon.avod.playback.event.playback.TimedTextChangedEvent;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.video.sdk.avod.playbackclient.listeners.BasePlaybackStateEventListener;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Responsible for reporting subtitle selection changes to aloysius.
 */
public class SubtitleEventReporter extends BasePlaybackStateEventListener {

    /**
     * May be null, in which case reports are built but dropped.
     */
    private final AloysiusTimedTextReporter mAloysiusTimedTextReporter;

    /**
     * Constructor for creating an instance of the reporter
     * @param aloysiusTimedTextReporter reporter that receives the timed text events, may be null
     */
    public SubtitleEventReporter(final AloysiusTimedTextReporter aloysiusTimedTextReporter) {
        this.mAloysiusTimedTextReporter = aloysiusTimedTextReporter;
    }

    /**
     * Reports a subtitle selection change to aloysius.
     * @param isSubtitleOpt boolean indicating the subtitle selection state
     * @param subtitleLanguage the selected subtitle language, or null if none
     */
    public void reportTimedTextEventToAloysius(@Nonnull final boolean isSubtitleOpt, @Nullable final SubtitleLanguage subtitleLanguage) {
        // A null language gives a null code here and a null type and subtype below, so the event
        // carries only isSubtitleOpt.
        final String optedLanguage = subtitleLanguage == null ? null : subtitleLanguage.getLanguageCode();
        final TimedTextChangedEvent.AloysiusTimedTextType aloysiusTimedTextType = getAloysiusSubtitleType(subtitleLanguage);
        final TimedTextChangedEvent.AloysiusTimedTextSubtype aloysiusTimedTextSubtype = getAloysiusSubtitleSubtype(subtitleLanguage);
        // The event values are computed before this check, so a null reporter still pays for the
        // lookups but sends nothing.
        if(this.mAloysiusTimedTextReporter != null) {
            this.mAloysiusTimedTextReporter.handleTimedTextEvent(new TimedTextChangedEvent(isSubtitleOpt, optedLanguage, aloysiusTimedTextType, aloysiusTimedTextSubtype));
        }
    }

    @Nullable
    private TimedTextChangedEvent.AloysiusTimedTextType getAloysiusSubtitleType(@Nullable final SubtitleLanguage subtitleLanguage) {
        if (subtitleLanguage == null) {
            return null;
        }
        // Forced is checked first, so a forced caption reports ForcedNarrative rather than
        // Caption.
        if (subtitleLanguage.isForced()) {
            return TimedTextChangedEvent.AloysiusTimedTextType.ForcedNarrative;
        }
        final SubtitleType subtitleType = subtitleLanguage.getSubtitleType();
        // Only CAPTION maps to Caption; any other type, including null, maps to Subtitle.
        return (subtitleType == SubtitleType.CAPTION)
                ? TimedTextChangedEvent.AloysiusTimedTextType.Caption
                : TimedTextChangedEvent.AloysiusTimedTextType.Subtitle;
    }

    @Nullable
    private TimedTextChangedEvent.AloysiusTimedTextSubtype getAloysiusSubtitleSubtype(@Nullable final SubtitleLanguage subtitleLanguage) {
        // The null check comes first because switching on a null enum throws NullPointerException.
        if (subtitleLanguage == null || subtitleLanguage.getSubtitleSubtype() == null){
            return null;
        }
        switch (subtitleLanguage.getSubtitleSubtype()){
            case DESCRIPTIVE:
                return TimedTextChangedEvent.AloysiusTimedTextSubtype.Descriptive;
            case COMMENTARY:
                return TimedTextChangedEvent.AloysiusTimedTextSubtype.Commentary;
            // Any subtype other than DESCRIPTIVE or COMMENTARY, for example a newly added enum
            // value, is reported as Dialog.
            default:
                return TimedTextChangedEvent.AloysiusTimedTextSubtype.Dialog;
        }
    }
}
