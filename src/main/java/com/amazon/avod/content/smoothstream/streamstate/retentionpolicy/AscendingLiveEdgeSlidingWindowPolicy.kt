package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy

import com.amazon.avod.content.ContentSessionContext
import com.amazon.avod.content.ContentSessionState
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig
import com.amazon.avod.content.dash.quality.heuristic.Heuristics
import com.amazon.avod.content.smoothstream.SmoothStreamingURI
import com.amazon.avod.util.DLog

import java.util.concurrent.TimeUnit

import kotlin.Pair

/**
 * Retention policy for live streaming.
 * Keeps an aggregated live window around the play head, bounded by
 * contentSessionState.mediaTimeWindowEndNanos plus the live future buffer size,
 * and retains any fragment that intersects that window.
 */

class AscendingLiveEdgeSlidingWindowPolicy(private val contentSessionState: ContentSessionState,
                                           private val heuristics: Heuristics?,
                                           private val playbackConfig: SmoothStreamingPlaybackConfig,
                                           private val liveStreamingConfig: LiveStreamingPlaybackConfig) : RetentionPolicy {

    // Record previous live window
    // Pair<First, Second> = Pair<StartWindow, EndWindow>
    private var prevLiveWindow: Pair<Long, Long> = Pair(0L, 0L)

    /**
     * Uses the shared playback config singletons.
     */
    constructor(contentSessionState: ContentSessionState,
                heuristics: Heuristics?) : this(contentSessionState,
                                                 heuristics,
                                                 SmoothStreamingPlaybackConfig.INSTANCE,
                                                 LiveStreamingPlaybackConfig.getInstance())

    /**
     * Returns whether the targetFragment needs to be kept even if there is no
     * associated acquisition task.
     */
    override fun shouldRetain(targetFragment: SmoothStreamingURI?,
                              playHeadNanos: Long,
                              context: ContentSessionContext): Boolean {
        // An IndexOutOfBoundsException while computing the window is logged and treated as "do not
        // retain", so this method reports that failure as false.
        try {
            if (targetFragment == null || targetFragment.isExpired) {
                // Missing or expired fragments are never retained
                DLog.devf("AscendingLiveEdgeSlidingWindowPolicy: targetFragment %s is expired, playHeadNanos: %d ", targetFragment, playHeadNanos)
                return false
            }

            // get the extended live window
            // liveWindowEndLimit should be the upper limit for liveWindowEnd
            val liveWindowEndLimit: Long = contentSessionState.mediaTimeWindowEndNanos + TimeUnit.SECONDS.toNanos(liveStreamingConfig.getLiveStreamingFutureBufferSizeSeconds(heuristics).toLong())

            val futureBufferSizeNanos = TimeUnit.SECONDS.toNanos(playbackConfig.getStreamingFutureBufferSizeSeconds(heuristics).toLong())

            // get buffered front margin
            val frontBufferedMediaTimeWindow = contentSessionState.getLiveDynamicFrontMargin()
            val bufferedFrontMarginDurationNanos: Long = frontBufferedMediaTimeWindow.currentFrontMarginNanos
            // Offset past the play head where the window ends. It is capped by the future buffer
            // size and by the room left before liveWindowEndLimit once the front margin is taken
            // off. Example: buffer 30s, limit 100s, play head 60s, margin 20s gives min(30, 20) =
            // 20s, so the window ends at 80s. The value goes negative when play head plus margin
            // passes the limit.
            val liveWindowEnd: Long = Math.min(futureBufferSizeNanos, liveWindowEndLimit - playHeadNanos - bufferedFrontMarginDurationNanos)


            // If there is a start over, reset prevLiveWindow
            if (playHeadNanos < prevLiveWindow.second - futureBufferSizeNanos) {
                // The play head fell more than one future buffer behind the recorded window end.
                // Without this reset, the max below would keep the old, later end indefinitely.
                DLog.devf("reset AscendingLiveEdgeSlidingWindowPolicy context#prevLiveWindow")
                prevLiveWindow = Pair(0L, 0L)
            }

            // Past edge of the window, clamped so it never starts before media time zero.
            val prevBufferedPast = Math.max(playHeadNanos - TimeUnit.SECONDS.toNanos(playbackConfig.getStreamingPastBufferSizeSeconds(heuristics).toLong()), 0L)
            // Don't backward the end of the window because, we want to keep the previous retention results
            val prevBufferedFuture = Math.max(playHeadNanos + liveWindowEnd, prevLiveWindow.second)

            // Update aggregate live window
            prevLiveWindow = Pair(prevBufferedPast, prevBufferedFuture)

            // capture TargetFragment time window
            val targetFragStart = targetFragment.presentationTimeInNanos
            // The check below uses <=, so a fragment that only touches a window edge, or has zero
            // duration, is still retained.
            val targetFragEnd = targetFragment.durationInNanos + targetFragStart

            // retain the fragment if the live window and the fragment time window intersect
            return Math.max(prevBufferedPast, targetFragStart) <= Math.min(prevBufferedFuture, targetFragEnd)
        } catch (e: IndexOutOfBoundsException) {
            // Handle the exception and just return false
            DLog.exceptionf(e,"AscendingLiveEdgeSlidingWindowPolicy throwing IOOBE: ")
            return false
        }
    }
}
