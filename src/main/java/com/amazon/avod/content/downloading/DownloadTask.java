package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.FragmentStreamRequestResult;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Downloads the fragments of one stream of a content session and serves them to the reader.
 */
public interface DownloadTask {
    /**
     * @return how much content, in nanoseconds, is downloaded after the given position.
     */
    long getDownloadedTimeAfterPositionInNanos(long positionInNanos);

    boolean isFullyDownloadedFromNanos(long nanosStartTime);

    long getRemainingNeededSizeInBytes();

    long getTotalNeededSizeInBytes();

    long getFirstAvailableTimeInNanos();

    long getLastAvailableTimeInNanos();

    /**
     * Blocks until the fragment is available; null when the task stops first.
     */
    @Nullable
    FragmentStreamRequestResult requestFragment(SmoothStreamingURI uri, @Nullable String logTag) throws ContentException;

    void notifyFragmentCorrupt(SmoothStreamingURI uri);

    boolean canServiceRequest(SmoothStreamingURI uri);

    void start();

    void cancel();

    StreamType getStreamType();

    /**
     * Called when the session's state changes, so the task can pause or resume downloading.
     */
    void onContentContextChanged();

    int getAverageVideoBandwidthBps();

    void restrictToQuality(@Nonnull QualityLevel qualityLevel, long targetTimeInNanos);

    void releaseFragment(FragmentStreamRequestResult fragment);

    void dispose();

    boolean hasUpdatesForContentView();

    boolean hasDownloadErrors();

    void notifyLivePointUpdated(long livePointNanos);
}
