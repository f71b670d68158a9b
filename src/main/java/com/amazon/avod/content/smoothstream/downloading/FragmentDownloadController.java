/*
 * Decides how a fragment is downloaded and hears back how its download went. Every report carries
 * the URI and the download handle, and most also carry the try number, so the report can be
 * matched to the download and the attempt it belongs to.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.quality.FragmentDownloadParameters;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.downloadservice.DownloadStatistics;

import javax.annotation.Nonnull;

/**
 * Decides how a fragment is downloaded and hears how its download went.
 */
public interface FragmentDownloadController {
    /**
     * Takes the try number and the timeout, so a retry can get different download parameters from
     * the first attempt.
     */
    FragmentDownloadParameters getDownloadParameters(SmoothStreamingURI uri, int tryNumber, long timeoutInNanos);

    ContentUrl getManifestUrl();

    void onSuccess(SmoothStreamingURI uri, long downloadHandle, ContentUrl manifestUrl, int tryNumber,
            long aggregateTimeInNanos, DownloadStatistics downloadStatistics);

    /**
     * The fragment was found already downloaded, so no download ran.
     */
    void notifyDownloadSuccess(SmoothStreamingURI uri, long downloadHandle);

    /**
     * Carries the failure as a ContentException that has already been classified, along with the
     * statistics of the failed try.
     */
    void onFailure(SmoothStreamingURI uri, long downloadHandle, ContentUrl manifestUrl, ContentException exception,
            int tryNumber, @Nonnull DownloadStatistics downloadStatistics);

    void onDownloadProgress(SmoothStreamingURI uri, long downloadHandle, int tryNumber,
            DownloadStatistics downloadStatistics, long totalBytes);
}
