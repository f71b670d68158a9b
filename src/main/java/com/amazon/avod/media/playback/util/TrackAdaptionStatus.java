/*
 * Holds the result of one sample adaption. set() overwrites all six fields in one call, and the
 * getters return whatever the latest set() stored, so a reader must read after the adaption that
 * filled it and before the next sample reuses it. Before the first set(), the error is null and
 * every size is 0, which looks the same as a success that wrote nothing.
 */
package com.amazon.avod.media.playback.util;

import com.amazon.avod.playback.PlaybackException;

import javax.annotation.Nullable;

/**
 * The outcome of the last sample adaption: the error (null on success) and the sizes it saw.
 * One instance is reused for every sample of a stream.
 */
public class TrackAdaptionStatus {
    private PlaybackException.PlaybackError mError;
    private long mBytesWritten;
    private long mFragmentBufferSize;
    private long mSrcBufferRemaining;
    private long mDstBufferRemaining;
    private long mNALSampleSize;

    /**
     * Every field is replaced on each call, so nothing from an earlier sample survives into the
     * next one, including an earlier error.
     */
    public void set(@Nullable final PlaybackException.PlaybackError error, final long bytesWritten,
            final long fragmentBufferSize, final long srcBufferRemaining, final long dstBufferRemaining,
            final long nalSampleSize) {
        mError = error;
        mBytesWritten = bytesWritten;
        mFragmentBufferSize = fragmentBufferSize;
        mSrcBufferRemaining = srcBufferRemaining;
        mDstBufferRemaining = dstBufferRemaining;
        mNALSampleSize = nalSampleSize;
    }

    @Nullable
    public PlaybackException.PlaybackError getError() {
        return mError;
    }

    public long getBytesWritten() {
        return mBytesWritten;
    }

    public long getFragmentBufferSize() {
        return mFragmentBufferSize;
    }

    public long getSrcBufferRemaining() {
        return mSrcBufferRemaining;
    }

    public long getDstBufferRemaining() {
        return mDstBufferRemaining;
    }

    public long getNALSampleSize() {
        return mNALSampleSize;
    }
}
