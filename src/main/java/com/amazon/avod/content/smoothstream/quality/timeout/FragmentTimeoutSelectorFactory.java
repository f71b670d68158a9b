/*
 * Builds the fragment timeout selector that fits a session's type, reading its timeouts in
 * nanoseconds from the playback config held by the factory. Download, progressive playback and
 * content cache sessions get one fixed timeout. Streaming and live cache sessions get a bounded,
 * scaled timeout, wrapped for video in a selector that tracks retry quality and for other streams
 * in one that counts retries.
 */
package com.amazon.avod.content.smoothstream.quality.timeout;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.collect.Range;

/**
 * Utility class for returning an appropriate {@link FragmentTimeoutSelector} based on current {@link ContentSessionContext}.
 */
public class FragmentTimeoutSelectorFactory {

    private final SmoothStreamingPlaybackConfig mPlaybackConfig;

    public FragmentTimeoutSelectorFactory(final SmoothStreamingPlaybackConfig playbackConfig) {
        mPlaybackConfig = playbackConfig;
    }

    public FragmentTimeoutSelector newTimeoutSelector(final ContentSessionContext playbackContext, final StreamIndex currentStream) {
        switch(playbackContext.getSessionType()) {
            case DOWNLOAD:
            case PROGRESSIVE_PLAYBACK:
            case CONTENT_CACHE:
                final long downloadingFixedFragmentTimeoutNs =
                        mPlaybackConfig.getDownloadFixedFragmentTimeout().getTotalNanoSeconds();

                // The range is closed at both ends on the same value and the scaling factor is
                // 1.0, so the timeout stays at the fixed download value.
                return new BufferAwareTimeoutSelector(Range.closed(downloadingFixedFragmentTimeoutNs, downloadingFixedFragmentTimeoutNs), 1.0);

            case STREAMING:
            case LIVE_CACHE:
                final long minStreamingFragmentTimeoutNs =
                        mPlaybackConfig.getStreamingMinFragmentTimeout().getTotalNanoSeconds();
                final long maxStreamingFragmentTimeoutNs =
                        mPlaybackConfig.getStreamingMaxFragmentTimeout().getTotalNanoSeconds();

                // Guava's Range.closed throws IllegalArgumentException if the configured minimum
                // is greater than the maximum.
                final BufferAwareTimeoutSelector timeoutSelector = new BufferAwareTimeoutSelector(
                        Range.closed(minStreamingFragmentTimeoutNs, maxStreamingFragmentTimeoutNs),
                        mPlaybackConfig.getStreamingTimeoutScalingFactor());

                if (currentStream.isVideo()) {
                    return new RetryQualityTrackingFragmentTimeoutSelector(timeoutSelector);
                } else {
                    // For non-video streams, the retry-counting selector is given the number of
                    // tries the config allows before the timeout is removed.
                    final int numberOfTriesBeforeRemovingTimeout =
                            mPlaybackConfig.getStreamingAudioMaxTriesBeforeRemovingTimeout();
                    return new RetryCountingFragmentTimeoutSelector(timeoutSelector, numberOfTriesBeforeRemovingTimeout);
                }

            // Reached by any session type not listed above, including any constant added to the
            // enum later.
            default:
                throw new IllegalArgumentException("Unrecognized SessionType!");
        }
    }
}
