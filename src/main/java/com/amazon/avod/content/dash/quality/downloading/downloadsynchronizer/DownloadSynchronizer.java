package com.amazon.avod.content.dash.quality.downloading.downloadsynchronizer;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

/**
 * Decides whether a fragment may be downloaded now, so that the downloads of the streams of one
 * session (audio and video) stay close to each other. One synchronizer is shared by the
 * downloaders of all streams of a session.
 */
public interface DownloadSynchronizer {
    /**
     * Called when the user seeks, with the position playback resumes from.
     */
    void onSeeked(long resumeTimeNanos);

    /**
     * Called by a downloader once a fragment has been downloaded.
     */
    void onFragmentDownloaded(SmoothStreamingURI uri);

    /**
     * @return whether the fragment may be downloaded now; false means the downloader waits.
     */
    boolean shouldDownload(SmoothStreamingURI uri);
}
