package com.amazon.avod.media.downloadservice;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A request for data to be downloaded by the download service, carrying its url,
 * headers, callbacks, timeout and priority.
 */
public interface DownloadRequest {

    /**
     * Baseline value used to initialize stats tags for requests.
     */
    int BASE_STATS_TAG = 1 << 28;

    /**
     * Gets the url to get data from.
     *
     * @return the url
     */
    @Nonnull
    String getUrl();

    /**
     * Header information headers for the request.
     *
     * @return the request headers
     */
    @Nonnull
    Map<String, String> getHeaders();

    /**
     * Gets the callback for saving data.
     *
     * @return the callback for writing data.
     */
    @Nonnull
    SaveCallback getSaveCallback();

    /**
     * Gets callbacks for download state updates.
     *
     * @return the download state update callback.
     */
    @Nonnull
    DownloadListener getListener();

    /**
     * The maximum amount of time to wait for this download to complete.
     *
     * @return the timeout in nanoseconds.
     */
    @Nullable
    long getTimeoutInNanos();

    /**
     * The priority under which this download would be placed if not over-ridden
     * by the download manager.
     *
     * @return the originally requested priority.
     */
    @Nonnull
    DownloadRequestPriority getPriority();

    /**
     * Sets the priority under which this request was enqueued.
     *
     * @param enqueuePriority the over-riden priority under which this request was enqueued.
     */
    void setEnqueuePriority(@Nonnull DownloadRequestPriority enqueuePriority);

    /**
     * The priority under which the request has been enqueued.
     *
     * @return the actual priority under which the request has been
     *         enqueued, else the original priority if not yet enqueued.
     */
    @Nonnull
    DownloadRequestPriority getEnqueuePriority();

    /**
     * Whether compression should be disabled for this request.
     * @return true if compression should be disabled. false if compression should be performed if possible
     */
    boolean shouldDisableCompression();

    /**
     * Gets the expected download payload size. Implementers can return -1
     * if the request's download size is unknown.
     *
     * @return The expected download size
     */
    long getExpectedDownloadSize();

    /**
     * Gets the actual stats tag under which this request should run.
     */
    int getStatsTag();
}
