package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadStatistics;

/**
 * Told when a download callable has finished, whatever its outcome.
 */
interface DownloadCompletedListener {
    void onDownloadComplete(DownloadRequest request, DownloadStatistics statistics);
}
