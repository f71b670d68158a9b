package com.amazon.avod.media.download.plugin.action;

import com.amazon.avod.connectivity.ExponentialBackoff;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.plugin.DownloadData;
import com.amazon.avod.media.downloadservice.BlockingDownloadAdapter;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.framework.storage.DiskStorage;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Shared abstract base class for wrapping download requests in retry logic.
 */
public abstract class RetriablePluginDownloader extends ContentPluginActionGetFileFromURL {

    /**
     * Supplies the attempt count, whether exponential backoff is enabled, and the backoff bounds
     * and growth factor.
     */
    private final RetriablePluginDownloaderConfig mRetriablePluginDownloaderConfig;

    private final ExponentialBackoff mExponentialBackoff;

    /**
     * Constructor for creating a wrapped request
     *
     * @param downloadService the {@link DownloadService} to request data from an endpoint.
     */
    public RetriablePluginDownloader(@Nonnull final DownloadService downloadService) {
        this(downloadService, RetriablePluginDownloaderConfig.getInstance());
    }

    /**
     * Constructor for testing purposes
     */
    RetriablePluginDownloader(@Nonnull final DownloadService downloadService,
                              @Nonnull final RetriablePluginDownloaderConfig retriablePluginDownloaderConfig) {
        super(downloadService);
        mRetriablePluginDownloaderConfig = Preconditions.checkNotNull(retriablePluginDownloaderConfig,
                "retriablePluginDownloaderConfig");

        // A single backoff sequence is built per instance and shared across calls. It is reset
        // before every return, so each call starts again from the minimum delay.
        mExponentialBackoff = new ExponentialBackoff(mRetriablePluginDownloaderConfig.getMinBackOffMillis().getTotalMilliseconds(),
                                                     mRetriablePluginDownloaderConfig.getMaxBackOffMillis().getTotalMilliseconds(),
                                                     mRetriablePluginDownloaderConfig.getBackOffGrowthFactor());

    }

    /**
     * Constructor for testing purposes
     */
    RetriablePluginDownloader(@Nonnull final BlockingDownloadAdapter blockingDownloadAdapter,
                              @Nonnull final DiskStorage diskStorage,
                              @Nonnull final RetriablePluginDownloaderConfig retriablePluginDownloaderConfig) {
        super(blockingDownloadAdapter, diskStorage);
        mRetriablePluginDownloaderConfig = Preconditions.checkNotNull(retriablePluginDownloaderConfig,
                "retriablePluginDownloaderConfig");

        mExponentialBackoff = new ExponentialBackoff(mRetriablePluginDownloaderConfig.getMinBackOffMillis().getTotalMilliseconds(),
                                                     mRetriablePluginDownloaderConfig.getMaxBackOffMillis().getTotalMilliseconds(),
                                                     mRetriablePluginDownloaderConfig.getBackOffGrowthFactor());
    }

    /**
     * Attempts to download a file from endpoint and write it to disk at the given location.
     * This method wraps ContentPluginActionGetFileFromURL#downloadFileDataFromURL with retry logic.
     *
     * @param localPath the location to write the file to
     * @param urlHttpAddress the endpoint url to download from
     * @param timeout the maximum length of time to wait for a download to complete
     * @param priority the highest allowed priority that the request can be enqueued with
     * @return the download data, holding the resultant file or null if unsuccessful download.
     */
    @Nonnull
    @Override
    protected DownloadData<File> downloadFileDataFromURL(@Nonnull final File localPath,
                                                         @Nonnull final String urlHttpAddress,
                                                         @Nonnull final TimeSpan timeout,
                                                         final int priority) {
        Preconditions.checkNotNull(localPath, "localPath");
        Preconditions.checkNotNull(urlHttpAddress, "urlString");
        Preconditions.checkNotNull(timeout, "timeout");
        // Measures the whole call, including every attempt and every backoff sleep.
        final Stopwatch stopwatch = Stopwatch.createStarted(Ticker.systemTicker());
        int attempt = 0;

        // The post-increment makes this run getNumRetries() attempts in total; for example, 3
        // gives attempts 1, 2 and 3. A value of 0 or less makes no attempt and returns null data.
        while (attempt++ < mRetriablePluginDownloaderConfig.getNumRetries()) {
            // Calls the five-argument overload, which ends in the non-overridden full overload.
            // That avoids recursing back into this retry loop, and the retries run under the
            // AUXILIARY_REQUIRED tier.
            final DownloadData<File> downloadData = this.downloadFileDataFromURL(localPath, urlHttpAddress, timeout,
                    priority, PriorityTier.AUXILIARY_REQUIRED);
            // Only a non-null file counts as success; a failed attempt carries null data.
            if (downloadData.getDownloadData() != null) {
                if (stopwatch.isRunning()) {
                    stopwatch.stop();
                }
                // Restores the minimum delay so the next call does not inherit the grown backoff.
                mExponentialBackoff.reset();
                DLog.logf("RetriablePluginDownloader returns success, attempts:%d, elapsedTimeMillis %d", attempt, stopwatch.elapsed(TimeUnit.MILLISECONDS));
                return downloadData;
            }

            // Sleeps between attempts. When exponential backoff is disabled, every wait equals the
            // minimum backoff.
            try {
                /**
                 *  Wait for exp backoff amount of time before retrying, during exp backoff we do not hold on to any resources.
                 *  If the exp backoff feature is disabled use the minimum backoff millis.
                 */
                Thread.sleep(mRetriablePluginDownloaderConfig.isExponentialBackoffEnabled() ?
                        mExponentialBackoff.nextBackoffMillis() :
                        mRetriablePluginDownloaderConfig.getMinBackOffMillis().getTotalMilliseconds());
            } catch (InterruptedException e) {
                // Ignore interruption and continue with next attempt
                DLog.exceptionf(e, "interrupted during exponential backoff, continuing with next attempt");
            }
            DLog.warnf("RetriablePluginDownloader attempting download again, retry attempt:%d", attempt);
        }
        if (stopwatch.isRunning()) {
            stopwatch.stop();
        }
        mExponentialBackoff.reset();
        // On failure, the reported time is the total across all attempts and sleeps, not the time
        // of the last attempt alone.
        return new DownloadData<>(null, stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }
}
