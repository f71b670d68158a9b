package com.amazon.avod.content.smoothstream.quality.timeout;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

/**
 * Chooses how long a fragment download may take before it counts as slow.
 */
public interface FragmentTimeoutSelector {
    /** Returned when a download should not time out at all. */
    long NO_TIMEOUT = Long.MAX_VALUE;

    /**
     * @param uri the fragment, at the quality it will be downloaded in.
     * @param tryNumber 1 for the first try of this fragment, counting up on each retry.
     * @param bufferSizeInNanos how much content is buffered ahead of the play position.
     * @return the timeout in nanoseconds, or {@link #NO_TIMEOUT}.
     */
    long getTimeoutInNanos(SmoothStreamingURI uri, int tryNumber, long bufferSizeInNanos);
}
