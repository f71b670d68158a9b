package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.media.AudioFormat;

import javax.annotation.Nonnull;

/**
 * Metadata associated with an audio quality level.
 */
public interface AudioQualityLevel extends QualityLevel {
    /**
     * Get the audio format for this quality level.
     *
     * @return the non-{@code null} Audio Format.
     */
    @Nonnull
    AudioFormat getAudioFormat();

    /**
     * Get the audio tag (format index).
     * @return the audio tag or zero if not set.
     */
    int getAudioTag();

    /**
     * Get the number of audio channels.
     * @return the number of audio channels, or zero if not set.
     */
    int getNumChannels();

    /**
     * Get the sample rate
     * @return the sample rate, or zero if not set.
     */
    int getSampleRate();

    /**
     * Get the number of bits per audio sample.
     * @return the number of bits per audio sample, or zero if not set.
     */
    int getBitsPerSample();
}
