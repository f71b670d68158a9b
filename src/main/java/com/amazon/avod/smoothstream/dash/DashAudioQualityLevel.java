/*
 * Exposes one audio quality level of a native-parsed DASH manifest, passing every audio property
 * through to DashQualityLevel except the channel count, which gets a fallback based on the audio
 * format when the manifest gives no usable value.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;

public class DashAudioQualityLevel extends DashQualityLevel implements AudioQualityLevel {
    public DashAudioQualityLevel(@Nonnull final DashManifestJni manifestJni, 
                                 final long qualityLevelHandle, 
                                 final boolean audioOnly) {
        super(manifestJni, qualityLevelHandle, audioOnly);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public AudioFormat getAudioFormat() {
        return super.getAudioFormat();
    }

    @Override
    public int getAudioTag() {
        return super.getAudioTag();
    }

    @Override
    public int getNumChannels() {
        // A count of zero or below from the manifest is treated as missing. AC_3_7_1 and AC_3_5_1
        // then report 6 channels and every other format reports 2, so an AC_3_5_1 track with 0
        // channels in the manifest yields 6.
        final int numChannelsFormTrack = super.getNumChannels();
        if (numChannelsFormTrack > 0) {
            return numChannelsFormTrack;
        }
        
        DLog.devf("Unable to find valid channel config in manifest, falling back to hard-code based on fourCC");
        switch (this.getAudioFormat()) {
            case AC_3_7_1:
            case AC_3_5_1:
                return 6;
        }
        
        return 2;
    }

    @Override
    public int getSampleRate() {
        return super.getSampleRate();
    }

    @Override
    public int getBitsPerSample() {
        return super.getBitsPerSample();
    }

    @Override
    public String toString() {
        // This calls getNumChannels, so printing a level whose manifest lacks a channel count also
        // emits the fallback debug log.
        return MoreObjects.toStringHelper(this)
                .add("codec", this.getCodecData())
                .add("fourCC", this.getFourCC())
                .add("bitrate", this.getBitrate())
                .add("nalUnit", this.getNalUnitlengthField())
                .add("timeScale", this.getTimeScale())
                .add("audioTag", this.getAudioTag())
                .add("audioFormat", this.getAudioFormat())
                .add("numberChannels", this.getNumChannels())
                .add("sampleRate", this.getSampleRate())
                .add("bitsPerSample", this.getBitsPerSample())
                .toString();
    }
}
