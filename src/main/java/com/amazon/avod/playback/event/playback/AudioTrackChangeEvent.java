/*
 * Reports a switch of audio track as a playback event stamped with the playback position. It
 * carries the language code, consumption id and audio track id, each of which may be null.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AudioTrackChangeEvent extends PlaybackEvent {
    @Nullable private final String mLanguageCode;
    @Nullable private final String mConsumptionId;
    @Nullable private final String mAudioTrackId;

    public AudioTrackChangeEvent(@Nonnull final TimeSpan eventTimeStamp, @Nullable final String languageCode, @Nullable final String consumptionId, @Nullable final String audioTrackId) {
        // The base constructor is given only the timestamp, so getPlaybackSessionId on this event
        // always returns null.
        super(eventTimeStamp);
        mLanguageCode = languageCode;
        mConsumptionId = consumptionId;
        mAudioTrackId = audioTrackId;
    }

    @Nullable
    public String getLanguageCode() {
        return mLanguageCode;
    }

    @Nullable
    public String getConsumptionId() {
        return mConsumptionId;
    }

    @Nullable
    public String getAudioTrackId() {
        return mAudioTrackId;
    }
}
