package com.amazon.avod.sdk;

import javax.annotation.Nonnull;

/**
 * Allows clients of the download API to be notified of events.
 */
public interface DownloadEventListener {

    /**
     * Download state change routine for the download event listener
     *
     * @param downloadKey  downloadKey of the download the event is for
     * @param state        DownloadState
     * @param errorCode    Error code or reason for the unavailability
     */
    void onDownloadStateChanged(@Nonnull final String downloadKey, @Nonnull final DownloadState state,
                                final int errorCode);

    /**
     * Download percentage routine for the download event listener
     *
     * @param downloadKey  downloadKey of the download the event is for
     * @param progress     Download progress as a percentage
     */
    void onDownloadProgressChange(@Nonnull final String downloadKey, final int progress);
}
