package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The fragment to download (at the quality chosen for it) and the time after which its download
 * counts as slow.
 */
public class FragmentDownloadParameters {
    private final SmoothStreamingURI mSmoothStreamingURI;
    private final long mSlowFragmentTimeoutInNanos;

    public FragmentDownloadParameters(@Nonnull final SmoothStreamingURI smoothStreamingURI, final long slowFragmentTimeoutInNanos) {
        mSmoothStreamingURI = Preconditions.checkNotNull(smoothStreamingURI, "smoothStreamingURI");
        mSlowFragmentTimeoutInNanos = slowFragmentTimeoutInNanos;
    }

    public SmoothStreamingURI getSmoothStreamingURI() {
        return mSmoothStreamingURI;
    }

    public long getSlowFragmentTimeoutInNanos() {
        return mSlowFragmentTimeoutInNanos;
    }
}
