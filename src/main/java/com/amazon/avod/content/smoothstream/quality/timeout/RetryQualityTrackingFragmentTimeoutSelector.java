package com.amazon.avod.content.smoothstream.quality.timeout;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A retry only helps if it asks for a lower quality. When a retry is at the lowest quality of its
 * fragment, or at no lower quality than the try before it, the timeout is removed.
 */
public class RetryQualityTrackingFragmentTimeoutSelector implements FragmentTimeoutSelector {
    private final FragmentTimeoutSelector mSelector;
    private SmoothStreamingURI mLastRequest;

    public RetryQualityTrackingFragmentTimeoutSelector(@Nonnull final FragmentTimeoutSelector selector) {
        mSelector = Preconditions.checkNotNull(selector, "selector");
    }

    @Override
    public synchronized long getTimeoutInNanos(final SmoothStreamingURI uri, final int tryNumber, final long bufferSizeInNanos) {
        final SmoothStreamingURI lastRequest = mLastRequest;
        mLastRequest = uri;
        if (tryNumber > 1) {
            final QualityLevel quality = uri.getQualityLevel();
            final QualityLevel[] levels = uri.getStream().getSortedQualityLevels(uri.getChunkIndex());
            final boolean isLowest = levels.length == 0 || quality.getBitrate() <= levels[0].getBitrate();
            final boolean notLowered = lastRequest != null
                    && lastRequest.getChunkIndex() == uri.getChunkIndex()
                    && lastRequest.getQualityLevel() != null
                    && quality.getBitrate() >= lastRequest.getQualityLevel().getBitrate();
            if (isLowest || notLowered) {
                return NO_TIMEOUT;
            }
        }
        return mSelector.getTimeoutInNanos(uri, tryNumber, bufferSizeInNanos);
    }
}
