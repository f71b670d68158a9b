/*
 * Holds the FourCC, sample rate, channel count and bit rate of an audio codec and never changes
 * them. CodecConfig rejects a null FourCC, but the three numbers are stored exactly as given, with
 * no range check.
 */
package com.amazon.avod.media.playback.util;

import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;

/**
 * Immutable audio codec settings.
 */
public class AudioConfig extends CodecConfig {
    private final int mSampleRate;
    private final int mChannels;
    private final int mBitRate;

    public AudioConfig(@Nonnull final String fourCC, final int sampleRate, final int channels, final int bitRate) {
        super(fourCC);
        mSampleRate = sampleRate;
        mChannels = channels;
        mBitRate = bitRate;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getChannels() {
        return mChannels;
    }

    public int getBitRate() {
        return mBitRate;
    }

    @Override
    public String toString() {
        // getClass() puts the runtime class name in the text, so a subclass prints under its own
        // name, followed by the FourCC and then the three numbers.
        return MoreObjects.toStringHelper(getClass())
                .add("FourCC", getFourCC())
                .add("SampleRate", mSampleRate)
                .add("Channels", mChannels)
                .add("BitRate", mBitRate)
                .toString();
    }
}
