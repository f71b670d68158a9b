package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.threading.Tickers;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A input stream would an internal metering count the amount of throughput being read while providing timeout
 * threshold control over the {@link DownloadListener#onDownloadProgress} reporting. <p>
 *
 * This class adds on top of {@link CancellableMeteringInputStream} by adding the time threshold control over
 * reporting download progress. Those APIs in this class maintains and assumes it will be only accessed and owned
 * by one single thread.
 */
public class CancellableThrottledMeteringInputStream extends CancellableMeteringInputStream {

    /**
     * Own reference to the wrapped stream; read() below calls it directly, so the counting and
     * progress reports happen here.
     */
    private final InputStream mInputStream;
    private final Stopwatch mStopwatch;
    private final long mTimeThresholdMillis;
    /**
     * Bytes read since the last progress report. It is handed to the statistics builder only when
     * a report fires, then reset to 0.
     */
    private long mTemporaryBytesProcessed = 0;

    /**
     * Internal constructor making using custom ticker for testing.
     *
     * @see #CancellableThrottledMeteringInputStream(DownloadListener, DownloadRequest,
     * DownloadStatistics.DownloadStatisticsBuilder, InputStream, long, long)
     */
    CancellableThrottledMeteringInputStream(@Nonnull final DownloadListener downloadListener,
                                            @Nonnull final DownloadRequest downloadRequest,
                                            @Nonnull final DownloadStatistics.DownloadStatisticsBuilder downloadStatisticsBuilder,
                                            @Nonnull final InputStream inputStream,
                                            final long inputStreamLength,
                                            final long timeThresholdMillis,
                                            final Ticker ticker) {
        super(downloadListener, downloadRequest, downloadStatisticsBuilder, inputStream, inputStreamLength);

        mInputStream = Preconditions.checkNotNull(inputStream, "inputStream");

        // Zero or unknown lengths are rejected, so callers may only use this class when the total
        // length is known and positive.
        Preconditions.checkArgument(inputStreamLength > 0, "inputStreamLength");
        Preconditions.checkArgument(timeThresholdMillis > 0, "timeThresholdMillis");

        mTimeThresholdMillis = timeThresholdMillis;

        // Created unstarted so the first read() can tell it is the first call. Every report
        // restarts it, so the threshold counts from the last report.
        mStopwatch = Stopwatch.createUnstarted(ticker);
    }

    /**
     * Create a {@link CancellableThrottledMeteringInputStream} with the given parameters.
     *
     * @param timeThresholdMillis  The threshold control (in milliseconds) over reporting download progress.
     */
    public CancellableThrottledMeteringInputStream(@Nonnull final DownloadListener downloadListener,
                                                   @Nonnull final DownloadRequest downloadRequest,
                                                   @Nonnull final DownloadStatistics.DownloadStatisticsBuilder downloadStatisticsBuilder,
                                                   @Nonnull final InputStream inputStream,
                                                   final long inputStreamLength,
                                                   final long timeThresholdMillis) {
        this(downloadListener, downloadRequest, downloadStatisticsBuilder, inputStream, inputStreamLength,
                timeThresholdMillis, Tickers.androidTicker());
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount)
            throws IOException {
        // Once cancelled, every read throws, even if unread data remains.
        if(mIsCancelled) {
            throw new IOException("Calling read operation after the stream has been cancelled.");
        }

        final int bytesJustRead = mInputStream.read(buffer, byteOffset, byteCount);

        // only increment the count on happy case
        if (bytesJustRead != -1) {
            mBytesProcessed += bytesJustRead;
            mTemporaryBytesProcessed += bytesJustRead;
        }

        // if it's the first time read is being called
        // report the bytes just read and
        // call the callback
        if (!mStopwatch.isRunning()) {
            mDownloadStatisticsBuilder.onBytesProcessed(bytesJustRead);
            mDownloadListener.onDownloadProgress(mDownloadRequest, mDownloadStatisticsBuilder.build(),
                    mInputStreamLength);

            mTemporaryBytesProcessed = 0;
            mStopwatch.start();

        } else if (mStopwatch.elapsed(TimeUnit.MILLISECONDS) > mTimeThresholdMillis
                // make sure that the very last fragment get reported regardless
                || bytesJustRead == -1 || (mInputStreamLength == mBytesProcessed)) {

            // Reports when more than the threshold has passed, at end of stream, or once the
            // expected length is reached. Example: with a 500 ms threshold and reads every 100 ms,
            // elapsed is 500 after the fifth read (not over), so the sixth read reports.
            mDownloadStatisticsBuilder.onBytesProcessed(mTemporaryBytesProcessed);
            mDownloadListener.onDownloadProgress(mDownloadRequest, mDownloadStatisticsBuilder.build(),
                    mInputStreamLength);

            mTemporaryBytesProcessed = 0;
            mStopwatch.reset().start();
        }

        return bytesJustRead;
    }
}
