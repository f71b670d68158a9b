package com.amazon.avod.content.smoothstream.streamstate;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.FragmentStreamRequestResult;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A stream's state as its reader sees it: the downloaded fragments it reads and releases.
 */
public interface StreamReaderState {
    void registerObserver(StreamStateObserver observer);

    /**
     * @return the fragment, or null while it isn't downloaded yet.
     */
    @Nullable
    FragmentStreamRequestResult getFragment(SmoothStreamingURI uri, @Nullable String cookie) throws ContentException;

    void releaseFragment(FragmentStreamRequestResult fragment);

    void onSeek(long presentationTimeInNanos);

    void markAsErrored(SmoothStreamingURI uri);

    void restrictToQuality(@Nonnull QualityLevel qualityLevel, long maxVideoBandwidthBps);

    void notifyLivePointUpdated(long livePointNanos);
}
