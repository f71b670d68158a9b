package com.amazon.avod.media.downloadservice;

/**
 * Receives the outcome and progress of a {@link DownloadRequest}.
 */
public interface DownloadListener {
    void onSuccess(DownloadRequest request, DownloadStatistics statistics);

    void onFailure(DownloadRequest request, Exception exception, DownloadStatistics statistics);

    void onCancel(DownloadRequest request);

    /**
     * @param totalBytes the length of the whole download.
     */
    void onDownloadProgress(DownloadRequest request, DownloadStatistics statistics, long totalBytes);
}
