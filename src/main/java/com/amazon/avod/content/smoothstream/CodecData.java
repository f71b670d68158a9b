package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleType;

import java.net.URL;
import java.nio.ByteBuffer;

import javax.annotation.Nullable;

/**
 *  Interface to implement for parsing Codec-specific data samples.
 */
interface CodecData {

    /**
     * Get the SampleCodecData from the quality level object.
     *
     * @param qualityLevel Ths quality level that belongs to this URL.
     * @return The SampleCodecData.
     */
    SampleCodecData getSampleCodecData(final QualityLevel qualityLevel);

    /**
     *
     * Get the SampleCodecData
     *
     * @param currentUri The current URL.
     * @param fragment The Fragment object corresponding to the current URL.
     * @return The SampleCodecData.
     */
    SampleCodecData getSampleCodecData(final SmoothStreamingURI currentUri, final Fragment fragment);

    /**
     * Run sanity tests on the sample and optionally update the sample length.
     *
     * ValidateSample may samity check the buffer and optionally update the sample length.
     *  - Subtle note: **
     *  This is not a *destructive check*. MP4Reader is still going to be reading
     *  as much data as available in the top level box.
     *
     * @param sample the buffer containing the sample.
     * @param sourcePosition current read source position in the data source.
     * @param currentUrl The url from which the content is downloaded.
     * @return The updated source position.
     * @throws ContentException if security specific checks fail.
     */
    long ValidateSample(final ByteBuffer sample, final long sourcePosition, @Nullable final URL currentUrl)
            throws ContentException;

    /**
     * Get the sample type for the content.
     *
     * @return The sample type.
     */
    SampleType getSampleType();
}
