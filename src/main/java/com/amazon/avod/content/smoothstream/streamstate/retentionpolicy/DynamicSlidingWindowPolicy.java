/*
 * Decides whether a live-stream fragment stays cached by testing whether its time span overlaps a
 * window around the play head. The window reaches back by the configured past buffer, clamped at
 * zero. It reaches forward by the smaller of two amounts: the configured future buffer, and the
 * distance from the play head to the live threshold less the session's current dynamic front
 * margin. The live threshold is the session's media-window end plus the live future buffer. Each
 * call reads the live edge and front margin afresh from the shared ContentSessionState, so the
 * window moves as the live stream advances.
 */
package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Live streaming retention policy which retains fragments inside a window around the play head. The look ahead
 * of the window is bounded by the configured future buffer size and by the current live threshold minus the
 * live dynamic front margin held in {@link ContentSessionState}.
 */
public class DynamicSlidingWindowPolicy implements RetentionPolicy {
    private final SmoothStreamingPlaybackConfig mConfig;
    private final ContentSessionState mContentSessionState;
    private final Heuristics mHeuristics;
    private final LiveStreamingPlaybackConfig mLiveStreamingPlaybackConfig;

    /**
     * Creates a new instance of {@link DynamicSlidingWindowPolicy} with the given {@link ContentSessionState}.
     */
    public DynamicSlidingWindowPolicy(final ContentSessionState contentSessionState, final Heuristics heuristics) {
        this(contentSessionState, SmoothStreamingPlaybackConfig.INSTANCE, LiveStreamingPlaybackConfig.getInstance(), heuristics);
    }

    /**
     * Takes the configs explicitly, whereas the public constructor passes the singleton instances;
     * every argument is null-checked here, so a null fails at construction rather than on the
     * first retention check.
     */
    DynamicSlidingWindowPolicy(@Nonnull final ContentSessionState contentSessionState,
                               @Nonnull final SmoothStreamingPlaybackConfig config,
                               @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
                               @Nonnull final Heuristics heuristics) {
        mContentSessionState = Preconditions.checkNotNull(contentSessionState, "contentSessionState");
        mConfig = Preconditions.checkNotNull(config, "config");
        mLiveStreamingPlaybackConfig = Preconditions.checkNotNull(liveStreamingPlaybackConfig, "liveStreamingPlaybackConfig");
        mHeuristics = Preconditions.checkNotNull(heuristics, "heuristics");
    }

    @Override
    public boolean shouldRetain(final SmoothStreamingURI targetFragment,
                                final long playHeadInNanoseconds,
                                @Nonnull final ContentSessionContext contentSessionContext) {
        try {
            // Expired fragments are dropped before any window math, wherever they lie relative to
            // the play head.
            if (targetFragment.isExpired()) {
                DLog.devf("DynamicSlidingWindowPolicy: targetFragment %s is expired, playheadInNanos: %d ", targetFragment, playHeadInNanoseconds);
                return false;
            }

            final long liveEdgeInNanoseconds = mContentSessionState.getMediaTimeWindowEndNanos();
            final long currentLiveThresholdInNanoseconds = liveEdgeInNanoseconds
                    + TimeUnit.SECONDS.toNanos(mLiveStreamingPlaybackConfig.getLiveStreamingFutureBufferSizeSeconds(mHeuristics));

            final long liveStreamingFrontMarginInNanoseconds =
                    mContentSessionState.getLiveDynamicFrontMargin().getCurrentFrontMarginNanos();

            // Example: a live edge of 100 s plus a 10 s live future buffer gives a threshold of
            // 110 s; with the play head at 90 s and a 6 s front margin, the live bound is 110 - 90
            // - 6 = 14 s, so against a 30 s future buffer the look-ahead is 14 s. When the play
            // head is already within the margin of the threshold this term is negative and the
            // window ends before the play head.
            final long lookAheadInNanoseconds = Math.min(
                    TimeUnit.SECONDS.toNanos(mConfig.getStreamingFutureBufferSizeSeconds(mHeuristics)),
                    currentLiveThresholdInNanoseconds - playHeadInNanoseconds - liveStreamingFrontMarginInNanoseconds);

            // Clamped at zero so the window never starts at a negative time early in the stream;
            // with a 20 s past buffer and the play head at 90 s the start is 70 s.
            final long windowStartInNanoseconds = Math.max(
                    playHeadInNanoseconds - TimeUnit.SECONDS.toNanos(mConfig.getStreamingPastBufferSizeSeconds(mHeuristics)),
                    0);
            final long windowEndInNanoseconds = playHeadInNanoseconds + lookAheadInNanoseconds;

            final long fragmentStartInNanoseconds = targetFragment.getPresentationTimeInNanos();
            final long fragmentEndInNanoseconds = fragmentStartInNanoseconds + targetFragment.getDurationInNanos();

            // Inclusive overlap test, so a fragment is kept if any part touches the window;
            // continuing the example, the window is 70–104 s, so a fragment spanning 102–106 s is
            // kept, while one starting at 105 s is deleted.
            boolean shouldDelete = !(windowStartInNanoseconds <= fragmentEndInNanoseconds && fragmentStartInNanoseconds <= windowEndInNanoseconds);
            if (shouldDelete) {
                DLog.devf("DynamicSlidingWindowPolicy: targetFragment %s should be deleted, playHeadInNanoseconds %d,"
                                + " currentLiveThresholdInNanoseconds %d, lookAheadInNanoseconds %d,"
                                + " windowStartInNanoseconds %d, windowEndInNanoseconds %d,"
                                + " fragmentRange %s",
                        targetFragment,
                        playHeadInNanoseconds,
                        currentLiveThresholdInNanoseconds,
                        lookAheadInNanoseconds,
                        windowStartInNanoseconds,
                        windowEndInNanoseconds,
                        String.format("[%s-%s]", Long.toString(fragmentStartInNanoseconds), Long.toString(fragmentEndInNanoseconds)));
            }
            return !shouldDelete;
        } catch (IndexOutOfBoundsException e) {
            // The exception is logged and swallowed here, so the caller only sees a false result.
            DLog.exceptionf(e, "DynamicSlidingWindowPolicy throwing IOOBE: ");
            // The fragment cannot be evaluated, so it is not retained.
            return false;
        }

    }
}
