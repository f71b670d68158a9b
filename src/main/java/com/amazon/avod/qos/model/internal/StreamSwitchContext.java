package com.amazon.avod.qos.model.internal;

import javax.annotation.Nullable;

/**
 * An audio track switch in progress: where it was started from (the old audio track), the language
 * switched from, the audio track switched to and an optional note.
 */
public class StreamSwitchContext {
    private final String mOldAudioTrackId;
    private final String mLanguage;
    private final String mNewAudioTrackId;
    private final String mNote;

    public StreamSwitchContext(@Nullable final String oldAudioTrackId, @Nullable final String language,
            @Nullable final String newAudioTrackId, @Nullable final String note) {
        mOldAudioTrackId = oldAudioTrackId;
        mLanguage = language;
        mNewAudioTrackId = newAudioTrackId;
        mNote = note;
    }

    @Nullable
    public String getOldAudioTrackId() {
        return mOldAudioTrackId;
    }

    @Nullable
    public String getLanguage() {
        return mLanguage;
    }

    @Nullable
    public String getNewAudioTrackId() {
        return mNewAudioTrackId;
    }

    /**
     * The note reported with the switch: the switch as JSON, then the caller's note after a comma.
     */
    @Override
    public String toString() {
        final String json = String.format("{\"src\":\"%s\",\"srcValue\":\"%s\",\"to\":\"%s\"}", mOldAudioTrackId, mLanguage, mNewAudioTrackId);
        return mNote == null ? json : json + "," + mNote;
    }
}
