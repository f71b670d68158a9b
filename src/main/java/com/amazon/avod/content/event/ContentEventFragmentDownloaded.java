package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.playback.ContentType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Notification that a fragment has been downloaded.
 */
public class ContentEventFragmentDownloaded extends ContentEventBase {
    private final FragmentInformationHolder mFragmentInformationHolder;
    private final DownloadStatistics mDownloadStatistics;
    private final Heuristics mHeuristics;
    private final int mNumberOfRetries;
    private final ContentType mContentType;

    /**
     * Constructs a {@link ContentEventFragmentDownloaded}.
     *
     * @param content                The content
     * @param contentSessionType     The session type of the session that downloaded the fragment
     * @param fragmentInformationHolder The holder for fragment information
     * @param downloadStatistics     The statistics for the download
     * @param heuristics             The heuristic at the moment of download, null if there is no heuristic
     * @param numberOfRetries        The number of retries for this download
     * @param contentType            Content type.
     */
    public ContentEventFragmentDownloaded(@Nonnull final PlayableContent content,
                                          @Nonnull final ContentSessionType contentSessionType,
                                          @Nonnull final FragmentInformationHolder fragmentInformationHolder,
                                          @Nonnull final DownloadStatistics downloadStatistics,
                                          @Nullable final Heuristics heuristics,
                                          @Nonnegative final int numberOfRetries,
                                          @Nonnull final ContentType contentType) {
        // Only the holder, the statistics and the content type are null-checked. heuristics may be
        // null, and numberOfRetries is not checked at runtime.
        super(content, contentSessionType);
        mFragmentInformationHolder = Preconditions.checkNotNull(fragmentInformationHolder, "fragmentInformationHolder");
        mDownloadStatistics = Preconditions.checkNotNull(downloadStatistics, "downloadStatistics");
        mHeuristics = heuristics;
        mNumberOfRetries = numberOfRetries;
        mContentType = Preconditions.checkNotNull(contentType, "contentType");
    }

    /**
     * @return The bandwidth of the download in bits per second.
     */
    public long getBandwidthBitsPerSecond() {
        return mDownloadStatistics.getBandwidth();
    }

    /**
     * @return The averaged bandwidth throughput in bits per second.
     */
    public long getAveragedBandwidthBitsPerSecond() {
        return mDownloadStatistics.getThroughput();
    }

    /**
     * @return The heuristic at the moment of download, null if there is no heuristic
     */
    @Nullable
    public Heuristics getHeuristics() {
        return mHeuristics;
    }

    /**
     * @return The number of retries for this download
     */
    public int getNumberOfRetries() {
        return mNumberOfRetries;
    }

    /**
     * This is an approximation based on the chunk index, it doesn't take into account the actual size in kB.
     *
     * @return The downloading status of the whole content, in percentage, from 0% to 100%
     */
    public int getDownloadPercentage() {
        // Multiplying before dividing keeps integer precision. Chunk index 9 of 40 gives 10 * 100
        // / 40 = 25, and the last index (numChunks - 1) gives 100. When numChunks is -1 (the
        // holder's unavailable marker) the result is negative. A count of 0 throws
        // ArithmeticException.
        return (mFragmentInformationHolder.getChunkIndex() + 1) * 100 / mFragmentInformationHolder.getNumChunks();
    }

    /**
     * @return The total time taken by the download in nanoseconds.
     */
    public long getDownloadTimeInNanos() {
        return mDownloadStatistics.getTotalTimeInNanos();
    }

    /**
     * @return The latency of the fragment download in nanoseconds.
     */
    public long getTimeToTheFirstByteInNanos() {
        return mDownloadStatistics.getLatencyInNanos();
    }

    /**
     * @return The size of the fragment in bytes.
     */
    public long getFragmentSizeBytes() {
        return mDownloadStatistics.getBytesProcessed();
    }

    /**
     * @return  The holder for the fragment information
     */
    @Nonnull
    public FragmentInformationHolder getFragmentInformationHolder() {
        return mFragmentInformationHolder;
    }

    /**
     * @return The content type of this downloaded fragment.
     */
    @Nonnull
    public ContentType getContentType() {
        return mContentType;
    }
}
