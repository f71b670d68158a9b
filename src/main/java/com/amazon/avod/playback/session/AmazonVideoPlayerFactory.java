/*
 * Builds the two kinds of media player, AmazonVideoPlayer for the DAG path and the deprecated
 * SmoothStreamingVideoPlayer for the PLSM path, from a PlaybackSession and a VideoSpecification.
 * Each build pulls the content URL policy, DRM system, event transport, reporters and live window
 * duration from the session's resources. Each also creates a new diagnostics controller over the
 * session's data collector and adds configuration singletons plus the device configuration held in
 * the shared context. The factory keeps only three collaborators, all set at construction, so
 * building players never changes its state.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.config.PlaybackZoomConfig;
import com.amazon.avod.media.framework.platform.power.PowerManagementLockFactory;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
import com.amazon.avod.playback.HighFrameRatePlayerPerformanceEvaluator;
import com.amazon.avod.playback.config.DeviceRebootErrorConfig;
import com.amazon.avod.playback.config.PlayerRestartConfig;
import com.amazon.avod.playback.smoothstream.SmoothStreamingVideoPlayer;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticDataCollector;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticsControllerProvider;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for creating Media Module video players (i.e. SmoothStreamingVideoPlayer and AmazonVideoPlayer).
 */
@Singleton
public class AmazonVideoPlayerFactory {
    /**
     * Called once per built player to create that player's diagnostics controller from the
     * session's data collector.
     */
    private final DiagnosticsControllerProvider mDiagControllerFactory;
    /**
     * The same lock factory instance is passed to every player this factory builds.
     */
    private final PowerManagementLockFactory mLockFactory;
    /**
     * Supplies the device configuration passed to each player.
     */
    private final MediaSystemSharedContext mSharedContext;

    /**
     * @param context MediaSystemSharedContext
     * @param lockFactory Factory for creating locks for power management
     */
    @Inject
    AmazonVideoPlayerFactory(@Nonnull final MediaSystemSharedContext context,
            @Nonnull final PowerManagementLockFactory lockFactory) {
        // Derives the diagnostics provider from the shared context's app context and device
        // configuration before delegating.
        this(new DiagnosticsControllerProvider(context.getAppContext(), context.getDeviceConfiguration()),
             lockFactory,
             context);
    }

    /**
     * Takes the diagnostics provider directly. All three arguments are null-checked, so a missing
     * one fails at construction.
     */
    AmazonVideoPlayerFactory(@Nonnull final DiagnosticsControllerProvider diagnosticsControllerProvider,
                             @Nonnull final PowerManagementLockFactory powerManagementLockFactory,
                             @Nonnull final MediaSystemSharedContext sharedContext) {
        mDiagControllerFactory = Preconditions.checkNotNull(diagnosticsControllerProvider, "diagnosticsControllerProvider");
        mLockFactory = Preconditions.checkNotNull(powerManagementLockFactory, "powerManagementLockFactory");
        mSharedContext = Preconditions.checkNotNull(sharedContext, "sharedContext");
    }

    /**
     * Factory method for creating a DAG based VideoPlayer
     *
     * @param playbackSession Contains PlaybackSession related objects.
     * @param videoSpecification The spec for the VideoPresentation to create.
     */
    public AmazonVideoPlayer newAmazonVideoPlayer(@Nonnull final PlaybackSession playbackSession,
                                                  @Nonnull final VideoSpecification videoSpecification) {
        // Only the session is null-checked; videoSpecification is passed on as given.
        Preconditions.checkNotNull(playbackSession, "playbackSession");
        final PlaybackSessionResources resources = playbackSession.getResources();
        // Arguments are positional, and their order differs from the smooth streaming constructor:
        // here the zoom config is followed by the restart config and then the device
        // configuration. The session's event transport is given both to the player and to a new
        // high frame rate evaluator.
        return new AmazonVideoPlayer(
                videoSpecification,
                resources.getContentUrlPolicyManager(),
                resources.getDrmSystem(),
                resources.getPlaybackEventTransport(),
                new PlaybackListenerProxy(),
                mDiagControllerFactory.newController(resources.getDataCollector()),
                playbackSession,
                mLockFactory,
                resources.getEventReporter(),
                new TimelineUtils(),
                DeviceRebootErrorConfig.getInstance(),
                resources.getLiveWindowDuration(),
                PlaybackZoomConfig.getInstance(),
                PlayerRestartConfig.getInstance(),
                mSharedContext.getDeviceConfiguration(),
                playbackSession.getResources().getMediaEventReportersMain(),
                new HighFrameRatePlayerPerformanceEvaluator(resources.getPlaybackEventTransport()),
                PlaybackPmetMetricReporter.getInstance());
    }

    /**
     * Factory method for creating a PLSM-based SmoothStreamingVideoPlayer
     *
     * @param playbackSession Contains PlaybackSession related objects.
     * @param videoSpecification The spec for the VideoPresentation to create.
     */
    @Deprecated
    public SmoothStreamingVideoPlayer newSmoothStreamingVideoPlayer(@Nonnull final PlaybackSession playbackSession,
                                                                    VideoSpecification videoSpecification) {
        // Checks only the session. The specification parameter has no @Nonnull and is passed on
        // unchecked.
        Preconditions.checkNotNull(playbackSession, "playbackSession");

        final PlaybackListenerProxy playbackListenerProxy = new PlaybackListenerProxy();
        // Uses the TimelineUtils from the smoothstream package, not the same-package one given to
        // the DAG player.
        final com.amazon.avod.playback.smoothstream.TimelineUtils tu =
                new com.amazon.avod.playback.smoothstream.TimelineUtils();
        final PlaybackSessionResources resources = playbackSession.getResources();
        final DiagnosticDataCollector diagnosticDataCollector = resources.getDataCollector();
        // A new controller is created for each call, over the data collector of this session.
        final DiagnosticsController diagnosticsController =
                mDiagControllerFactory.newController(diagnosticDataCollector);
        
        AVODContentUrlPolicyManager contentUrlPolicyManager = 
                resources.getContentUrlPolicyManager();
        
        // In this constructor the device configuration comes before the restart config, the
        // reverse of the order in newAmazonVideoPlayer.
        return new SmoothStreamingVideoPlayer(videoSpecification,
                                              contentUrlPolicyManager,
                                              resources.getDrmSystem(),
                                              resources.getPlaybackEventTransport(),
                                              playbackListenerProxy,
                                              diagnosticsController,
                                              playbackSession,
                                              mLockFactory,
                                              resources.getEventReporter(),
                                              tu,
                                              DeviceRebootErrorConfig.getInstance(),
                                              resources.getLiveWindowDuration(),
                                              PlaybackZoomConfig.getInstance(),

                                              mSharedContext.getDeviceConfiguration(),
                                              PlayerRestartConfig.getInstance(),
                                              playbackSession.getResources().getMediaEventReportersMain(),
                                              new HighFrameRatePlayerPerformanceEvaluator(resources.getPlaybackEventTransport()),
                                              PlaybackPmetMetricReporter.getInstance());
    }

}
