package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

/**
 * SubtitleDownloaderFactory chooses the implementation, depending on whether streaming subtitles
 * are supported.
 */
public interface SubtitleDownloader {
    /**
     * Called to initialize the downloader before use.
     */
    void initialize();

    /**
     *  Called when subtitle download can be started
     */
    void startDownload();

    /**
     * Called when subtitle download is finished
     */
    void downloadFinished();

    /**
     * Call to indicate the destruction of the downloader
     */
    void destroy();
}
