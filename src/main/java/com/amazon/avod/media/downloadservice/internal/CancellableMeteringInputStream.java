/*
 * Meters a download body as it is read. Each read that returns bytes adds them to the shared
 * statistics builder and at once reports a fresh statistics snapshot, with the expected length, to
 * the request's listener. Cancellation is a volatile flag that another thread can set. It does not
 * interrupt a read already in progress, but it makes every later read throw, which ends the
 * reader's loop. Closing only closes the wrapped stream.
 */
package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * Wraps a download's body: counts the bytes read into the download statistics, reports progress to the
 * request's listener after every read and fails reads once cancelled.
 */
public class CancellableMeteringInputStream extends InputStream {
    protected final DownloadListener mDownloadListener;
    protected final DownloadRequest mDownloadRequest;
    protected final DownloadStatistics.DownloadStatisticsBuilder mDownloadStatisticsBuilder;
    protected final long mInputStreamLength;
    /**
     * Volatile, so a cancel() made on another thread is seen by the reading thread at its next
     * read.
     */
    protected volatile boolean mIsCancelled = false;
    /**
     * Running total of the bytes returned by reads. It is never compared with mInputStreamLength.
     */
    protected long mBytesProcessed = 0;
    private final InputStream mInputStream;

    public CancellableMeteringInputStream(@Nonnull final DownloadListener downloadListener,
                                          @Nonnull final DownloadRequest downloadRequest,
                                          @Nonnull final DownloadStatistics.DownloadStatisticsBuilder downloadStatisticsBuilder,
                                          @Nonnull final InputStream inputStream,
                                          final long inputStreamLength) {
        mDownloadListener = Preconditions.checkNotNull(downloadListener, "downloadListener");
        mDownloadRequest = Preconditions.checkNotNull(downloadRequest, "downloadRequest");
        mDownloadStatisticsBuilder = Preconditions.checkNotNull(downloadStatisticsBuilder, "downloadStatisticsBuilder");
        mInputStream = Preconditions.checkNotNull(inputStream, "inputStream");
        mInputStreamLength = inputStreamLength;
    }

    public void cancel() {
        mIsCancelled = true;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    @Override
    public int read() throws IOException {
        final byte[] single = new byte[1];
        final int read = read(single, 0, 1);
        // Masks the signed byte into 0..255, so a byte holding -1 returns 255 and is not mistaken
        // for end of stream.
        return read == -1 ? -1 : single[0] & 0xff;
    }

    @Override
    public int read(final byte[] buffer, final int byteOffset, final int byteCount) throws IOException {
        // Checked before delegating, so a cancelled stream throws instead of reading further. A
        // read already blocked in the wrapped stream still runs to completion first.
        if (mIsCancelled) {
            throw new IOException("Calling read operation after the stream has been cancelled.");
        }
        final int bytesJustRead = mInputStream.read(buffer, byteOffset, byteCount);
        // End of stream (-1) and zero-byte reads report no progress, so the listener gets one call
        // for each read that moved data.
        if (bytesJustRead > 0) {
            mBytesProcessed += bytesJustRead;
            mDownloadStatisticsBuilder.onBytesProcessed(bytesJustRead);
            // The expected total given at construction is passed through unchanged, and a new
            // statistics snapshot is built on every read.
            mDownloadListener.onDownloadProgress(mDownloadRequest, mDownloadStatisticsBuilder.build(), mInputStreamLength);
        }
        return bytesJustRead;
    }

    @Override
    public int available() throws IOException {
        return mInputStream.available();
    }

    @Override
    public void close() throws IOException {
        mInputStream.close();
    }
}
