package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.downloadservice.DownloadStatistics;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Told by the fragment downloaders what happens to their downloads and buffers.
 */
public interface DownloadEventsListener {
    /**
     * There is nothing more to download into the buffer for now.
     */
    void onBufferFilled();

    void onBufferSizeChange(long bufferSizeInNanos, StreamIndex streamIndex, boolean flag);

    void onFragmentDownloadRequested(SmoothStreamingURI fragment);

    void onFragmentDownloadFinished(ContentUrl contentUrl, SmoothStreamingURI fragment,
            DownloadStatistics downloadStatistics, int tryCount);

    void onDownloadError(@Nullable ContentUrl contentUrl, @Nullable SmoothStreamingURI fragment,
            ContentException exception, int tryCount, @Nullable Map<String, List<String>> headers);
}
