package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.framework.util.BitUtils;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleType;
import com.google.common.base.Strings;

import java.net.URL;
import java.nio.ByteBuffer;

import javax.annotation.Nullable;

/**
 *  Codec-specific data for Audio samples.
 */
class AudioCodecData implements CodecData {

    // Audio object type written into the AAC-LC AudioSpecificConfig
    public static final int AACL_AUDIO_OBJECT_TYPE = 2;

    /**
     * Position in this array is the AAC sampling frequency index written into the config. A rate
     * not listed makes getAACLConfig return null.
     */
    public static final int[] AAC_SAMPLING_FREQUENCY =
    {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};


    public SampleCodecData getSampleCodecData(final QualityLevel qualityLevel) {

        // No fragment is passed here, so DDP and Atmos fall back to the manifest codec data like
        // any other non-AAC codec.
        return getSampleCodecData(qualityLevel, null, qualityLevel.getCodecData());
    }

    public SampleCodecData getSampleCodecData(final SmoothStreamingURI currentUri, final Fragment fragment) {

        QualityLevel qualityLevel = currentUri.getQualityLevel();

        // fragment must be non-null. Its codec private data is also the fallback for codecs other
        // than AAC, DDP and Atmos.
        return getSampleCodecData(qualityLevel, fragment, fragment.getCodecPrivateData());
    }

    /**
     * Get the SampleCodecData.
     *
     * @param qualityLevel The quality level of the stream.
     * @param fragment The Fragment object.
     * @param defaultCodecPrivateData The default codec private data.
     * @return The SampleCodecData.
     */
    private SampleCodecData getSampleCodecData(final QualityLevel qualityLevel, @Nullable final Fragment fragment, @Nullable final String defaultCodecPrivateData) {
        // Callers must pass an audio quality level; any other subtype fails this cast.
        AudioQualityLevel audioQualityLevel = (AudioQualityLevel) qualityLevel;

        // For AAC and AAC-HEv1/HEv2 codecs, DSI 'codecPrivateData' is not carried in the stream itself.
        if (audioQualityLevel.getFourCC().equalsIgnoreCase(AudioStreamType.AACL.getFourCC()) ||
                audioQualityLevel.getFourCC().equalsIgnoreCase(AudioStreamType.AACH.getFourCC()) ||
                audioQualityLevel.getFourCC().equalsIgnoreCase(AudioStreamType.AACHV2.getFourCC())) {
            byte[] aaclCodecData = getAACLConfig((AudioQualityLevel) qualityLevel);
            // A null config falls through to the final null. The manifest codec data is never used
            // for AAC.
            if (aaclCodecData != null) {
                return new SampleCodecData(aaclCodecData, new byte[0], new byte[0]);
            }
        } else {
            // For DDP and Atmos codecs, extract out the DSI 'codecPrivateData' from the fragment.
            if (fragment != null && (audioQualityLevel.getFourCC().equalsIgnoreCase(AudioStreamType.DDP.getFourCC()) ||
                    audioQualityLevel.getFourCC().equalsIgnoreCase(AudioStreamType.ATMOS.getFourCC()))) {
                String codecPrivateData = fragment.getCodecPrivateData();
                if (!Strings.isNullOrEmpty(codecPrivateData)) {
                    return SampleCodecData.fromHexString(codecPrivateData);
                }
            } else {
                // For others use the default
                if (!Strings.isNullOrEmpty(defaultCodecPrivateData)) {
                    return SampleCodecData.fromHexString(defaultCodecPrivateData);
                }
            }
        }
        return null;
    }

    //! Assume no SBR/PS is needed .. so extension sampling frequency = core sampling frequency
    public static byte[] getAACLConfig(final AudioQualityLevel level) {

        int i=0;
        // Linear search for an exact rate match. For example, 48000 gives index 3 and 44100 gives
        // index 4.
        while ( (i < AAC_SAMPLING_FREQUENCY.length) && ( (AAC_SAMPLING_FREQUENCY[i] != level.getSampleRate()) ) ) {
            ++i;
        }

        if (i == AAC_SAMPLING_FREQUENCY.length) {
            return null;
        }

        final int samplingFrequencyIndex = i;

        int numchannels = level.getNumChannels();


        // Layout: a 5-bit object type, a 4-bit frequency index split across the byte boundary, a
        // 4-bit channel count, then three zero bits. For example, 48000 Hz stereo (type 2, index
        // 3, 2 channels) gives 0x11 0x90.
        byte[] aaclAsc = new byte[2];

        aaclAsc[0] |=  BitUtils.createMaskedByte(AACL_AUDIO_OBJECT_TYPE, 0, 3, 5);
        aaclAsc[0] |=  BitUtils.createMaskedByte(samplingFrequencyIndex, 1, 0, 3);

        aaclAsc[1] |=  BitUtils.createMaskedByte(samplingFrequencyIndex, 0, 7, 1);
        aaclAsc[1] |=  BitUtils.createMaskedByte(numchannels, 0, 3, 4);

        return aaclAsc;
    }

    public long ValidateSample(final ByteBuffer sample, final long sourcePosition, @Nullable final URL currentUrl)
    throws ContentException {
        // Audio samples pass through unchecked, and the read position is returned unchanged.
        return sourcePosition;
    }


    public SampleType getSampleType() {
        return SampleType.AUDIO_SAMPLE;
    }
}
