/*
 * Tears the player down when a ShutdownAction arrives. It first posts a stop event with the
 * current position and reports any renderer debug text. Then it stops and disposes the session
 * protocol if there is one, and disposes the renderer. The decryption context is shut down in a
 * finally block, so that step runs even if renderer disposal throws. Renderer disposal and
 * decryption shutdown are timed with the profiler, while onExecute and onExit do nothing.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.drm.DecryptionContext;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.event.playback.PlaybackStopEvent;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.ShutdownAction;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.qos.internal.metrics.QoSMetric;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticEvent;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The ShutdownState represents the playback state where the player is shutdown.
 */
public class ShutdownState extends PlaybackEngineState {
    public ShutdownState(@Nonnull final PlaybackStateDependencies playbackStateDependencies,
            @Nonnull final PlaybackStateContext playbackStateContext) {
        super(playbackStateDependencies, playbackStateContext, Tickers.androidTicker());
    }

    @Override
    @Nonnull
    public PlaybackState getState() {
        return PlaybackState.Shutdown;
    }

    @Override
    public void onExecute() {
        // No-op
    }

    @Override
    public void onEnter(@Nonnull final Action action) throws PlaybackException {
        // Fails with IllegalStateException before the cast if entered with any other action type.
        Preconditions.checkState(action instanceof ShutdownAction,
                "Only a ShutdownAction should be used to enter the ShutdownState.");
        final ShutdownAction shutdownAction = (ShutdownAction) action;

        DLog.logf("Entering shutdown state current time (ms): %d",
                this.getPlaybackTimeInNanoseconds() / NANOSECONDS_IN_A_MILLISECOND);

        // The stop event and debug report come before the protocol and renderer are stopped, so
        // their position and debug text are read from still-running components.
        this.postEvent(new PlaybackStopEvent(new TimeSpan(this.getPlaybackTimeInNanoseconds())));

        this.reportRendererDebugInfo();

        final PlaybackSessionProtocol playbackSessionProtocol = this.getPlaybackSessionProtocol();
        // A null protocol skips stop and dispose; the renderer and decryption context are still
        // handled.
        if (playbackSessionProtocol != null) {
            playbackSessionProtocol.stop();
            playbackSessionProtocol.dispose();
        }

        final MediaProfiler profiler = this.getProfiler();
        try {
            // If dispose throws, the DISPOSE_RENDERER timing is never stopped, but the finally
            // block still runs.
            profiler.start(ProfilerTags.DISPOSE_RENDERER);
            // shouldRetainReusableComponents from the shutdown action is passed straight to the
            // renderer.
            this.getRenderer().dispose(shutdownAction.shouldRetainReusableComponents());
            profiler.stop(ProfilerTags.DISPOSE_RENDERER);
        } finally {
            final DecryptionContext drmContext = mPlaybackStateContext.getDecryptionContext();
            if (drmContext != null) {
                profiler.start(ProfilerTags.SHUTDOWN_CONTEXT);
                drmContext.shutdown();
                profiler.stop(ProfilerTags.SHUTDOWN_CONTEXT);
            }
        }
    }

    private void reportRendererDebugInfo() {
        final String rendererDebugInfo = this.getRenderer().getRendererDebugInfo();
        // An empty string reports nothing; otherwise the same text goes out as an Information QoS
        // metric named RendererDebugInformation and as a discrete diagnostic event.
        if (rendererDebugInfo.length() > 0) {
            this.mPlaybackStateContext.getContentSession().getContext().getPlaybackEventReporter()
                    .reportMetric(QoSMetric.Information.toString(), "RendererDebug" +
                                    "Information", TimeSpan.ZERO, rendererDebugInfo,
                            null);
            this.mPlaybackStateDependencies.getEventTransport().postEvent(
                    new AloysiusDiagnosticEvent(
                            "RendererDebugInformation",
                            rendererDebugInfo,
                            AloysiusDiagnosticsState.Discrete));
        }
    }

    @Override
    public void onExit() {
        // No-op
    }

    // Class containing tags used to do profiler instrumentation
    private static class ProfilerTags {

        /**
         * Tag used to report the amount of time spent disposing the video renderer.
         */
        public static final String DISPOSE_RENDERER = "VideoRenderer.dispose";

        /**
         * Tag used to report the amount of time spent shutting down the {@link DecryptionContext}.
         */
        public static final String SHUTDOWN_CONTEXT = "DecryptionContext.shutdown";
    }
}
