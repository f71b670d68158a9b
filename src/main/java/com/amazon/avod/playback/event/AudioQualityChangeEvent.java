/*
 * Carries an audio quality switch as a playback event: the bitrate and the optional audio format,
 * stamped with the playback position. The session id stays null because only the one-argument base
 * constructor is used.
 */
package com.amazon.avod.playback.event;

import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AudioQualityChangeEvent extends PlaybackEvent {
    private final int mBitrate;
    @Nullable private final AudioFormat mAudioFormat;

    public AudioQualityChangeEvent(@Nonnull final TimeSpan eventTimeStamp, final int bitrate, @Nullable final AudioFormat audioFormat) {
        super(eventTimeStamp);
        mBitrate = bitrate;
        mAudioFormat = audioFormat;
    }

    public int getBitrate() {
        return mBitrate;
    }

    @Nullable
    public AudioFormat getAudioFormat() {
        return mAudioFormat;
    }
}
