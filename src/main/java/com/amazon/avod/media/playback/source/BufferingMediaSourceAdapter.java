/*
 * Keeps a tally of submitted sample bytes, keyed by presentation time in microseconds, and uses
 * its running total to stop accepting samples before the byte budget could be passed. submitSample
 * adds to the tally before the parent takes the sample and removes it again if the parent throws.
 * advance drops the whole tally of the time it moves past, and flush zeroes everything. Every read
 * and write of the tally holds mBytesMutex.
 */
package com.amazon.avod.media.playback.source;

import com.amazon.avod.media.playback.util.TrackAdapter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A {@link ByteBuffersMediaSourceAdapter} with a byte budget: it holds at most bufferSizeBytes of
 * sample data and takes no sample larger than maxSampleSizeBytes. The bytes of a sample are given
 * back when the first sample of its presentation time is consumed.
 */
public class BufferingMediaSourceAdapter extends ByteBuffersMediaSourceAdapter {
    private final int mBufferSizeBytes;
    private final int mMaxSampleSizeBytes;
    private final Object mBytesMutex = new Object();
    /**
     * Holds the sum of sample sizes per presentation time, so samples sharing a time share one
     * entry and are released together.
     */
    private final Map<Long, Long> mBytesByTimeUs = new HashMap<>();
    /**
     * Always equals the sum of the map's values, because every path updates both together under
     * the mutex.
     */
    private long mBufferedBytes;

    public BufferingMediaSourceAdapter(final int bufferSizeBytes, final int maxSampleSizeBytes,
            final boolean skipSendingAudioTrackHeaderAsStandaloneSample, @Nonnull final TrackAdapter trackAdapter) {
        super(skipSendingAudioTrackHeaderAsStandaloneSample, trackAdapter);
        // Rejects, for example, a maximum of 0, or a maximum of 2000 with a budget of 1000, where
        // hasCapacityForMoreSamples could never return true.
        Preconditions.checkArgument(maxSampleSizeBytes > 0 && maxSampleSizeBytes <= bufferSizeBytes,
                "maxSampleSizeBytes %s must be positive and at most bufferSizeBytes %s", maxSampleSizeBytes, bufferSizeBytes);
        mBufferSizeBytes = bufferSizeBytes;
        mMaxSampleSizeBytes = maxSampleSizeBytes;
    }

    @Override
    public void submitSample(@Nonnull final SampleHolder sample) throws PlaybackException {
        if (sample.getSize() > mMaxSampleSizeBytes) {
            throw new PlaybackException(PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_DST_BUFFER_SIZE_TOO_SMALL,
                    String.format("Sample of %d bytes exceeds the maximum sample size %d", sample.getSize(), mMaxSampleSizeBytes));
        }
        // Nanoseconds are truncated to whole microseconds, so 33366667 ns becomes 33366 µs.
        // advance looks entries up with getSampleTimeUs, so they are released only when that value
        // equals this key.
        final long timeUs = TimeUnit.NANOSECONDS.toMicros(sample.getPresentationTime());
        synchronized (mBytesMutex) {
            final Long bytes = mBytesByTimeUs.get(timeUs);
            // Adds to the existing entry rather than replacing it, so a second 300-byte sample
            // after a 500-byte one at the same time gives 800.
            mBytesByTimeUs.put(timeUs, (bytes == null ? 0L : bytes) + sample.getSize());
            mBufferedBytes += sample.getSize();
        }
        // The bytes are counted before the parent call. If that call throws, the finally block
        // takes this sample's size back so the budget does not stay reduced.
        boolean submitted = false;
        try {
            super.submitSample(sample);
            submitted = true;
        } finally {
            if (!submitted) {
                releaseBytes(timeUs, sample.getSize());
            }
        }
    }

    /**
     * Removes at most what is recorded for timeUs. With an entry of 300 and a size of 500, only
     * 300 comes off and the entry goes; with 800 and 500, 300 remains. A missing entry, for
     * example one already cleared by flush, changes nothing.
     */
    private void releaseBytes(final long timeUs, final long size) {
        synchronized (mBytesMutex) {
            final Long bytes = mBytesByTimeUs.get(timeUs);
            if (bytes == null) {
                return;
            }
            if (bytes <= size) {
                mBytesByTimeUs.remove(timeUs);
                mBufferedBytes -= bytes;
            } else {
                mBytesByTimeUs.put(timeUs, bytes - size);
                mBufferedBytes -= size;
            }
        }
    }

    @Override
    public boolean hasCapacityForMoreSamples() {
        synchronized (mBytesMutex) {
            // Keeps room for one more sample of the largest allowed size. With a budget of 1000
            // and a maximum of 400, 600 buffered bytes still accept another sample (600 + 400 =
            // 1000), but 601 do not.
            if (mBufferedBytes + mMaxSampleSizeBytes > mBufferSizeBytes) {
                return false;
            }
        }
        return super.hasCapacityForMoreSamples();
    }

    @Override
    public void advance() {
        // This is read before super.advance moves on, so it is the time of the sample being
        // consumed.
        final long timeUs = getSampleTimeUs();
        super.advance();
        synchronized (mBytesMutex) {
            // remove releases every byte recorded at this time at once, including other samples
            // that share it, so their own later advances find no entry.
            final Long bytes = mBytesByTimeUs.remove(timeUs);
            if (bytes != null) {
                mBufferedBytes -= bytes;
            }
        }
    }

    @Override
    public void flush() {
        super.flush();
        synchronized (mBytesMutex) {
            // Reset outright rather than reduced, because the parent flush has just dropped every
            // buffered sample.
            mBytesByTimeUs.clear();
            mBufferedBytes = 0;
        }
    }

    @Override
    public long getBufferedBytes() {
        synchronized (mBytesMutex) {
            return mBufferedBytes;
        }
    }

    @Override
    public long getCapacityBytes() {
        // Returns the fixed budget, not the free space; the used part comes from getBufferedBytes.
        return mBufferSizeBytes;
    }
}
