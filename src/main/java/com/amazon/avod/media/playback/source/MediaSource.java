package com.amazon.avod.media.playback.source;

import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;
import com.amazon.avod.playback.sampling.SampleHolder;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * A buffer of media samples between the streaming side, which submits them, and a decoder, which
 * reads them in order.
 */
public interface MediaSource {
    void submitSample(@Nonnull SampleHolder sample) throws PlaybackException;

    boolean hasCapacityForMoreSamples();

    long getCapacityUs();

    void dispose();

    long getBufferedTimeUs();

    void flush();

    /**
     * @return whether a sample is waiting to be read
     */
    boolean hasNext();

    boolean hasReadEndOfStream();

    /**
     * Reads the next sample's data into byteBuffer.
     *
     * @return the sample's metadata
     */
    SampleMetadata readSampleData(@Nonnull ByteBuffer byteBuffer) throws PlaybackException;

    /**
     * @return the presentation time of the next sample in microseconds
     */
    long getSampleTimeUs();

    /**
     * Moves past the sample last read.
     */
    void advance();

    long getLastSubmittedTimeInNanos();

    long getBufferedBytes();

    long getCapacityBytes();
}
