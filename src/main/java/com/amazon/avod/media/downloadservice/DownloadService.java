package com.amazon.avod.media.downloadservice;

import com.amazon.avod.media.MediaApi;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Media Download service interface. This interface offers asynchronous data fetches.
 */
@MediaApi
public interface DownloadService {

    /**
     * Sets the throttling state.
     *
     * @param isThrottling indicates whether throttling is active.
     */
    void setThrottling(boolean isThrottling);

    /**
     * Checks if throttling is currently set.
     *
     * @return true if throttling is set
     */
    boolean isThrottling();

    /**
     * Updates the current amount of buffered primary content.
     *
     * @param primaryContentBufferInNanos size in nanoseconds of primary content left in the buffer
     *
     */
    void updatePrimaryContentBufferInNanos(long primaryContentBufferInNanos);

    /**
     * Adds a listener to DownloadService.
     */
    void addListener(@Nonnull final GlobalEventListener listener);

    /**
     * Removes a listener from DownloadService.
     */
    void removeListener(@Nonnull final GlobalEventListener listener);

    /**
     * Enables secondary downloads.
     *
     * @param enabled true if secondary downloads are allowed, false otherwise
     * @param notifyAsynchronously If this operation should be performed asynchronously relative to the caller.
     *
     * @return Collection of active auxiliary downloads that were canceled. An empty collection if none were or
     * none are currently active.
     */
    @Nonnull
    Collection<DownloadRequest> enableSecondaryDownloads(boolean enabled, boolean notifyAsynchronously);

    /**
     * Check if auxiliary downloads are enabled
     *
     * @return {@code true} if enabled; {@code false} otherwise
     */
    boolean areSecondaryDownloadsEnabled();

    /**
     * Cancel all active auxiliary downloads
     *
     * @return Collection of active auxiliary downloads that were canceled. An empty collection if none were or none are
     * currently active
     */
    @Nonnull
    Collection<DownloadRequest> cancelAuxiliaryDownloadRequests();

    /**
     * Cancel a single managed download request.
     *
     * @param downloadRequest Request to cancel.
     */
    void cancelDownloadRequest(final DownloadRequest downloadRequest);

    /**
     * Whether background downloads should be restricted (such as secondary/AUXILIARY) or not.
     *
     * @param restrict {@code true} if they should be restricted; {@code false} otherwise
     */
    void restrictBackgroundDownloads(boolean restrict);

    /**
     * Submits a {@link DownloadRequest} to be enqueued and executed asynchronously.
     *
     * @param downloadRequest to download data
     * @param disableCompression whether to disable compression
     */
    void submitDownloadRequest(@Nonnull DownloadRequest downloadRequest, boolean disableCompression);

    /**
     * Retrieves current bandwidth statistics
     *
     * @return a {@link BandwidthStatistics} object wrapping current bandwidth statistics.
     */
    @Nonnull
    BandwidthStatistics getBandwidthStatistics();

    /**
     * Listeners register through addListener() and are told when the enabled state of secondary
     * downloads changes.
     */
    interface GlobalEventListener {
        void onSecondaryDownloadsEnabledStateChange(boolean enabled, boolean persisted);
    }
}
