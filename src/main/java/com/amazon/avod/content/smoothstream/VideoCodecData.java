/*
 * Validates video samples laid out as NAL units, each preceded by a four-byte length, and supplies
 * codec data parsed from hex strings on the quality level or the fragment. ValidateSample walks
 * the length prefixes and checks that each unit fits both the buffer and the declared sample size.
 * It then rewinds the buffer so the caller reads the sample from its start.
 */
package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleType;
import com.google.common.base.Strings;

import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Video codec data implementation.
 */
class VideoCodecData implements CodecData {
    // Start code counted once per NAL unit in the copied sample size
    private static final byte[] NAL_UNIT_PREFIX = {0, 0, 0, 1};

    @Override
    public long ValidateSample(ByteBuffer src, long sampleSize, @Nullable URL sourceUrl) throws ContentException {
        int nalSize;
        long sampleSizeAfterNalCopy = 0;
        // The loop stops once four or fewer bytes remain, so a trailing piece too short to follow
        // a length prefix is never read; the final size check then catches the mismatch.
        while (src.remaining() > 4) {
            nalSize = src.getInt();

            if (nalSize <= 0) {
                throw new ContentException(ContentException.ContentError.CANNOT_WRITE_ADAPTED_SAMPLE,
                        String.format(Locale.US, "Read bogus NAL size from sample! %s", nalSize),
                        null,
                        sourceUrl);
            }

            // Each unit counts its payload plus the four-byte start code that takes the place of
            // its length prefix; for example, units of 10 and 20 bytes give 4+10+4+20 = 38.
            sampleSizeAfterNalCopy += NAL_UNIT_PREFIX.length + nalSize;

            if (sampleSizeAfterNalCopy > sampleSize) {
                throw new ContentException(ContentException.ContentError.CANNOT_WRITE_ADAPTED_SAMPLE,
                        String.format(Locale.US, "NAL copy exceeds sample size (size after copy = %d, max sample size = %d)",
                                sampleSizeAfterNalCopy, sampleSize),
                        null,
                        sourceUrl);
            }

            if (nalSize > src.remaining()) {
                throw new ContentException(ContentException.ContentError.CANNOT_WRITE_ADAPTED_SAMPLE,
                        String.format(Locale.US, "NAL copy exceeds buffer size (NAL length = %d, src length = %d", nalSize, src.remaining()),
                        null,
                        sourceUrl);
            }
            ((Buffer) src).position(src.position() + nalSize);
        }

        // The summed size must equal sampleSize exactly, so a sample with leftover bytes or too
        // few units is rejected even when no single unit overflowed.
        if (sampleSizeAfterNalCopy != sampleSize) {
            throw new ContentException(ContentException.ContentError.CANNOT_WRITE_ADAPTED_SAMPLE,
                    String.format(Locale.US, "Sample copy expected and actual size did not match (actual size = %d, expected size = %d)",
                            sampleSizeAfterNalCopy, sampleSize),
                    null,
                    sourceUrl);
        }

        ((Buffer) src).rewind();
        return sampleSizeAfterNalCopy;
    }

    @Override
    public SampleCodecData getSampleCodecData(QualityLevel qualityLevel) {
        final String codecPrivateData = qualityLevel.getCodecData();
        // Null is returned when the quality level carries no codec data string.
        if (!Strings.isNullOrEmpty(codecPrivateData)) {
            return SampleCodecData.fromHexString(codecPrivateData);
        }
        return null;
    }

    @Override
    public SampleCodecData getSampleCodecData(SmoothStreamingURI streamURI, Fragment chunk) {
        final String codecPrivateData = chunk.getCodecPrivateData();
        if (!Strings.isNullOrEmpty(codecPrivateData)) {
            return SampleCodecData.fromHexString(codecPrivateData);
        }
        return null;
    }

    @Override
    public SampleType getSampleType() {
        return SampleType.VIDEO_SAMPLE;
    }
}
