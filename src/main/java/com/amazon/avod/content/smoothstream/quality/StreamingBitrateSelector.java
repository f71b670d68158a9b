package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.quality.timeout.FragmentTimeoutSelector;

import javax.annotation.Nonnull;

/**
 * Picks the quality level (and the timeout) of each fragment a stream downloader fetches, from
 * what the downloader reports about bandwidth, buffer and stream state.
 */
public interface StreamingBitrateSelector {
    void initialize(@Nonnull ContentSessionContext context,
                    @Nonnull StreamIndex streamIndex,
                    @Nonnull StreamingBitrateSelectionComponentSet components,
                    @Nonnull FragmentTimeoutSelector timeoutSelector);

    void updateStreamState(@Nonnull StreamingState state);

    void updateBufferSizeInNanos(long bufferSizeInNanos);

    /**
     * @param bandwidth the latest sample, bits per second.
     * @param average the rolling average of the recent samples, bits per second.
     */
    void updateBandwidth(int bandwidth, int average);

    /**
     * @param uri the fragment requested; its quality level may be replaced.
     * @param tryNumber 1 for the first try of the fragment.
     */
    FragmentDownloadParameters getDownloadParameters(@Nonnull SmoothStreamingURI uri, int tryNumber);
}
