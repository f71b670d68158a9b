package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.FragmentStreamRequestResult;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * How a content session gets at its content: it downloads (or reads from the cache) the fragments of the session's
 * streams between {@link #start} and {@link #stop}, hands them out on request and tells what is available.
 * Times are in nanoseconds of content time.
 */
public interface ContentAccessor {
    void start(@Nonnull ContentSessionContext context) throws ContentException;

    void stop(boolean fullStop);

    void dispose();

    @Nullable
    FragmentStreamRequestResult getFragmentStream(@Nonnull SmoothStreamingURI uri) throws ContentException;

    void releaseFragment(@Nonnull FragmentStreamRequestResult fragment);

    void notifyFragmentStreamCorrupt(@Nonnull SmoothStreamingURI uri);

    void enableStream(@Nonnull StreamType streamType);

    void disableStream(@Nonnull StreamType streamType);

    /**
     * Called when the session's content context (e.g. whether playback is restricted to buffered content) changed.
     */
    void onContentContextChanged();

    void notifyLivePointUpdated(long livePointNanos);

    long getFirstAvailableTimeInNanos(@Nullable StreamType streamType);

    long getLastAvailableTimeInNanos(@Nullable StreamType streamType);

    long getLastAvailableTimeInNanos();

    long getDownloadedTimeAfterPositionInNanos(long positionNanos);

    boolean isFullyDownloadedFromNanos(long positionNanos);

    long getRemainingNeededSizeInBytes();

    long getTotalNeededSizeInBytes();

    int getAverageVideoBandwidthBps();

    boolean hasUpdatesForContentView();

    boolean hasDownloadErrors();

    boolean secondaryDownloadsAllowed();
}
