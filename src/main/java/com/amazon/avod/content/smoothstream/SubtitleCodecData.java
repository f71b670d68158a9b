/*
 * Provides the codec hooks for subtitle samples: every sample passes validation unchanged at its
 * stated size, and no codec data is returned, whether it is asked for per fragment or per quality
 * level.
 */
package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleType;

import java.net.URL;
import java.nio.ByteBuffer;

import javax.annotation.Nullable;

/**
 * Subtitle codec data implementation. Samples are not validated and no codec data is provided.
 */
class SubtitleCodecData implements CodecData {
    @Override
    public SampleType getSampleType() {
        return SampleType.SUBTITLE_SAMPLE;
    }

    @Override
    public long ValidateSample(ByteBuffer src, long sampleSize, @Nullable  URL sourceUrl) throws ContentException {
        // Reads nothing from the buffer, so its position stays wherever the caller left it.
        return sampleSize;
    }

    @Override
    public SampleCodecData getSampleCodecData(SmoothStreamingURI streamURI, Fragment chunk) {
        return null;
    }

    @Override
    public SampleCodecData getSampleCodecData(QualityLevel qualityLevel) {
        return null;
    }

}
