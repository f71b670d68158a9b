/*
 * Maps a session's ContentSessionType to a freshly built RetentionPolicy on each call. Progressive
 * playback and downloads get InfiniteCachePolicy. Content caching gets a FixedWindowPolicy from
 * the current play position to the video end. Streaming gets a sliding-window policy whose kind
 * depends on whether the content is live. Live caching puts a live-cache SlidingWindowPolicy and
 * the streaming policy together in a CompositeRetentionPolicy. Window sizes are read from
 * ContentSessionConfiguration in seconds and converted to nanoseconds here.
 */
package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.util.DLog;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Creates the appropriate {@link RetentionPolicy} based on the ContentSessionType.
 */
public class RetentionPolicyFactory {

    private final ContentSessionConfiguration mPlaybackConfig;
    private final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig;

    public RetentionPolicyFactory(@Nonnull final ContentSessionConfiguration playbackConfig) {
        this(playbackConfig, SmoothStreamingPlaybackConfig.INSTANCE);
    }

    private RetentionPolicyFactory(@Nonnull final ContentSessionConfiguration playbackConfig,
                                   @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig) {
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        mSmoothStreamingPlaybackConfig = Preconditions.checkNotNull(smoothStreamingPlaybackConfig, "smoothStreamingPlaybackConfig");
    }

    @Nonnull
    public RetentionPolicy newRetentionPolicy(@Nonnull final ContentSessionContext contentSessionContext) {

        switch(contentSessionContext.getSessionType()) {
            case PROGRESSIVE_PLAYBACK:
            case DOWNLOAD:
                return new InfiniteCachePolicy();
            case CONTENT_CACHE:
                // The play position is read once, at creation, so the cache window stays anchored
                // where playback stood when this policy was built.
                return new FixedWindowPolicy(contentSessionContext.getSpecification(), contentSessionContext.getState().getPlayPositionInNanos());
            case LIVE_CACHE:
                // Uses the live-cache look-behind and look-ahead settings, which are separate from
                // the streaming settings used by the second policy passed to the composite.
                final SlidingWindowPolicy lookAheadOnlyPolicy = new SlidingWindowPolicy(
                        TimeUnit.SECONDS.toNanos(mPlaybackConfig.getLiveCacheBufferLookBehindSeconds()),
                        TimeUnit.SECONDS.toNanos(mPlaybackConfig.getLiveCacheBufferLookAheadSeconds()));
                return new CompositeRetentionPolicy(lookAheadOnlyPolicy, createRetentionPolicyForStreaming(contentSessionContext));
            case STREAMING:
                return createRetentionPolicyForStreaming(contentSessionContext);
            default:
                // Reached for any session type not handled by the cases above.
                throw new IllegalStateException(String.format("Unrecognized ContentSessionType %s!", contentSessionContext.getSessionType()));
        }
    }

    @Nonnull
    private RetentionPolicy createRetentionPolicyForStreaming(@Nonnull final ContentSessionContext contentSessionContext) {

        if (contentSessionContext.getSpecification().isLiveStream()) {
            // For live content, the kind of policy comes from the smooth-streaming config together
            // with the value stored under this key in the client SDK weblab map.
            final LiveRetentionPolicy policy = LiveRetentionPolicy.Companion.getLiveRetentionPolicy(
                    mSmoothStreamingPlaybackConfig,
                    ActiveWeblabs.getClientSdkWeblabs().get("AIVPLAYERS_LIVE_SLIDING_WINDOW_POLICY_245364"));
            DLog.logf("RetentionPolicy: selecting %s for %s",
                    policy.name(), contentSessionContext.getSpecification().getContentType());
            // The two dynamic policies are built from the session state and heuristics. Any other
            // value falls to a SlidingWindowPolicy that pairs the general look-behind with the
            // live-specific look-ahead.
            switch (policy) {
                case DYNAMIC_DURATION_SLIDING_WINDOW:
                    return new DynamicSlidingWindowPolicy(contentSessionContext.getState(), contentSessionContext.getHeuristics());
                case ASCENDING_LIVE_EDGE_SLIDING_WINDOW:
                    return new AscendingLiveEdgeSlidingWindowPolicy(contentSessionContext.getState(), contentSessionContext.getHeuristics());
                default:
                    final long liveBufferLookBehindNanos = TimeUnit.SECONDS.toNanos(mPlaybackConfig.getBufferLookBehindSeconds());
                    final long liveBufferLookAheadNanos = TimeUnit.SECONDS.toNanos(mPlaybackConfig.getLiveBufferLookAheadSeconds());
                    return new SlidingWindowPolicy(liveBufferLookBehindNanos, liveBufferLookAheadNanos);
            }
        }

        // Non-live content uses both the general look-behind and the general look-ahead, so only
        // the look-ahead differs from the live fallback above.
        DLog.logf("RetentionPolicy: selecting SlidingWindowPolicy for %s",
                contentSessionContext.getSpecification().getContentType());
        return new SlidingWindowPolicy(
                TimeUnit.SECONDS.toNanos(mPlaybackConfig.getBufferLookBehindSeconds()),
                TimeUnit.SECONDS.toNanos(mPlaybackConfig.getBufferLookAheadSeconds()));
    }
}
