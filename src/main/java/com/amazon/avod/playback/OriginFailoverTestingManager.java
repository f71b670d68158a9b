package com.amazon.avod.playback;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticsConfig;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class to consolidate failover testing utilities (i.e. switch origins due to user input, both manually
 * or set it on a timer.)
 */
public class OriginFailoverTestingManager {
    /** Responsible for handling timing between consecutive failover attempts. Null when diagnostics are unavailable. */
    @Nullable
    private final ScheduledExecutorService mExecutor;
    /** Holds the scheduled task that is going to execute at a fixed rate for the zig zag failure task. */
    @Nullable
    private ScheduledFuture<?> mZigZagScheduledTask;

    /** Public constructor. */
    public OriginFailoverTestingManager() {
        // The executor is only built when the diagnostics view is available. Otherwise it is null,
        // and every public method below returns at once. The single thread keeps scheduled
        // failover triggers from running concurrently.
        this(DiagnosticsConfig.getInstance().isDiagnosticsViewAvailable()
                ? ScheduledExecutorBuilder.newBuilderFor("OriginFailoverTestingManager")
                                              .withFixedThreadPoolSize(1)
                                              .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG).build()
                : null);
    }

    /**
     * Package-private so an executor can be supplied directly; passing null disables all failover
     * testing.
     */
    OriginFailoverTestingManager(@Nullable final ScheduledExecutorService executor) {
        mExecutor = executor;
    }

    /**
     * An API that a client can call directly to trigger a failover. Generally used for
     * either manual origin testing or as part of origin failover zig zag testing.
     * @param failoverType to fail over to.
     * @param playbackSession to get details from.
     */
    public void manuallyTriggerFailover(@Nonnull final FailoverType failoverType, @Nonnull final PlaybackSession playbackSession) {
        // This returns when disabled or after terminate, before the argument checks run. So null
        // arguments go unreported in that state.
        if (mExecutor == null || mExecutor.isShutdown()) {
            return;
        }

        Preconditions.checkNotNull(failoverType, "failoverType");
        Preconditions.checkNotNull(playbackSession, "playbackSession");

        // Missing dependencies are logged and skipped rather than thrown. This method also runs
        // from the fixed-rate task, where an exception would suppress all later runs.
        final ContentSession contentSession = playbackSession.getContentSession();
        if (contentSession == null) {
            DLog.logf("Unable to trigger failover, session was null");
            return;
        }

        final ContentUrlSelector urlSelector = contentSession.getContentUrlSelector();
        if (urlSelector == null) {
            DLog.logf("Unable to trigger failover, urlSelector was null");
            return;
        }

        final VideoPlaybackEngine engine = playbackSession.getPlaybackEngine();
        if (engine == null) {
            DLog.logf("Unable to trigger failover, engine was null");
            return;
        }

        // The failover is tied to the engine's current playback position in nanoseconds.
        urlSelector.manuallyTriggerFailover(failoverType, engine.getCurrentPositionInNanos());
    }

    /**
     * An API to set the origin failover zig zag speed. I.e. every how many seconds we're going to trigger a failover
     * request. If set to 0 (or negative) then the failover zig zag test feature is disabled. Any previously
     * scheduled zig zag operation is cancelled first.
     * @param intervalInSeconds interval (in seconds) between failover calls. If negative or 0, will disable the test.
     * @param playbackSession to get the player details from.
     */
    public void setFailoverZigZagSpeed(final long intervalInSeconds, @Nonnull final PlaybackSession playbackSession) {
        if (mExecutor == null || mExecutor.isShutdown()) {
            return;
        }

        Preconditions.checkNotNull(playbackSession, "playbackSession");

        // Cancelling first keeps at most one zig zag task scheduled. A non-positive interval then
        // leaves the feature turned off.
        cancelRepeatingTask();

        if (intervalInSeconds <= 0) {
            return;
        }

        // The first run comes one interval after scheduling, not immediately; e.g. 30 fires at
        // 30s, 60s, 90s and so on.
        mZigZagScheduledTask = mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                DLog.devf("Origin Failover Zig Zag triggered, interval is %s", intervalInSeconds);
                // Runs on the executor thread and reads the session's content session and engine
                // afresh on every run.
                manuallyTriggerFailover(FailoverType.ORIGIN, playbackSession);
            }
        }, intervalInSeconds, intervalInSeconds, TimeUnit.SECONDS);
    }

    /** Shuts down the executor. */
    public void terminate() {
        if (mExecutor == null || mExecutor.isShutdown()) {
            return;
        }

        cancelRepeatingTask();
        // Shutdown comes after cancelling the task. Later calls to any public method return early
        // through the isShutdown check.
        mExecutor.shutdown();
    }

    /** If a repeating failover task is known, will attempt to cancel all future recurring executions of the task. */
    private void cancelRepeatingTask() {
        if (mZigZagScheduledTask != null) {
            // cancel(true) also interrupts a run that is in progress. The reference is kept
            // afterwards, and cancelling an already cancelled future again has no effect.
            mZigZagScheduledTask.cancel(true);
        }
    }
}
