package com.amazon.avod.content.smoothstream.streamstate;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

import javax.annotation.Nullable;

/**
 * A stream's state as its downloader sees it: what to download next and what is already there.
 */
public interface StreamDownloaderState {
    void registerObserver(StreamStateObserver observer);

    /**
     * @return the next fragment to download, or null when there is nothing to download now.
     */
    @Nullable
    SmoothStreamingURI getNextRequest();

    @Nullable
    SmoothStreamingURI getLatestExistingUri();

    boolean shouldDownloadUri(SmoothStreamingURI uri);

    boolean isUriDownloaded(SmoothStreamingURI uri);

    void onSuccessfulDownload(SmoothStreamingURI uri);

    long getDurationAfterPositionInNanos(long positionInNanos);

    int getHighestObtainedQualityBitrate(SmoothStreamingURI uri);
}
