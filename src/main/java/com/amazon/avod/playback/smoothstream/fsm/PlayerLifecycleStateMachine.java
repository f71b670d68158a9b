package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.BlockingStateMachine;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
import com.amazon.avod.media.service.PlaybackHealthServiceController;
import com.amazon.avod.playback.LifecycleProfilerFactory;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.event.playback.AudioTrackChangeEvent;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.session.ConsumptionIdProvider;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionFailureManager;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.SmoothStreamingBitrateChangeAdapter;
import com.amazon.avod.playback.smoothstream.SmoothStreamingContentEventAdapter;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticDataCollector;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.qos.metadata.EventSubtypes;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.util.DLog;

import java.io.File;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.amazon.avod.media.TimeSpan.ZERO;
import static com.amazon.avod.playback.smoothstream.fsm.Triggers.Type.ACTIVATE;
import static com.amazon.avod.playback.smoothstream.fsm.Triggers.Type.PREPARE;
import static com.amazon.avod.playback.smoothstream.fsm.Triggers.Type.RESTART;
import static com.amazon.avod.playback.smoothstream.fsm.Triggers.Type.TEARDOWN;
import static com.amazon.avod.playback.smoothstream.fsm.Triggers.Type.TEARDOWN_COMPLETE;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Holds the states of a playback session. It accepts commands and causes transitions,
 * which are executed asynchronously on a single-threaded executor.
 *
 * This class is responsible for:
 *   - registering the states and their transitions.
 *   - Handling the cleanup.
 *   - synchronizing events.
 *   - executing event commands asynchronously.
 */
@Deprecated
public class PlayerLifecycleStateMachine
        extends BlockingStateMachine<PlayerLifecycleState.Type, Triggers.Type>
        implements PlaybackSession {
    private static final String EXECUTOR_NAME = "AIV.Player.PlayerLifecycleStateMachine";

    /**
     * Null until the first prepare. restart passes it back into prepare, since restart is not
     * given a path.
     */
    private File mStoragePath;

    /** Provides access to session-specific resources. */
    private final PlaybackSessionResources mPlaybackSessionResources;

    /** Access to global and shared resources per playback session. */
    private final PlaybackSessionContext mPlaybackSessionContext;

    private final ExecutorService mExecutor;

    /** The time to wait for this machine to gracefully terminate in milliseconds. */
    private final long mTerminateTimeoutMillis;


    public PlayerLifecycleStateMachine(final ExecutorService playerExecutor,
            final ContentSessionFactory contentSessionFactory,
            final MediaProfiler mediaProfiler,
            final VideoPlaybackEngineFactory videoPlaybackEngineFactory,
            final PlaybackEventTransport playbackEventTransport,
            final DiagnosticDataCollector diagnosticDataCollector,
            final SmoothStreamingBitrateChangeAdapter smoothStreamingBitrateChangeAdapter,
            final SmoothStreamingContentEventAdapter smoothStreamingContentEventAdapter,
            final AVODContentUrlPolicyManager contentUrlPolicyManager,
            final VideoCacheManager cacheManager,
            final DownloadService downloadService,
            final SmoothStreamingVideoPresentationEventReporter videoPresentationEventReporter,
            final PlaybackSupportEvaluator playbackSupportEvaluator,
            final BaseDrmSystem drmSystem,
            final PlaybackHealthServiceController playbackHealthServiceController,
            final RendererSchemeController rendererSchemeController,
            final SubtitlesEngine subtitlesEngine,
            @Nonnull final LiveWindowDuration liveWindowDuration,
            @Nonnull final VideoOptions videoOptions,
            @Nonnull final PlaybackMediaEventReporters.Factory playbackMediaEventReporters,
            @Nonnull final ContentManagementEventBus contentManagementEventBus,
            @Nonnull final TimelineMonitor timelineMonitor,
            @Nonnull final AdEventTransport adEventTransport,
            @Nonnull final PlaybackSessionFailureManager playbackSessionFailureManager,
            @Nonnull final PlaybackConfig playbackConfig)
    {
        // The configured terminate timeout is converted to milliseconds here. terminate waits at
        // most this long for queued triggers.
        this(new PLSMBasedPlaybackSessionResources(
                playerExecutor,
                contentSessionFactory,
                mediaProfiler,
                videoPlaybackEngineFactory,
                playbackEventTransport,
                diagnosticDataCollector,
                smoothStreamingBitrateChangeAdapter,
                smoothStreamingContentEventAdapter,
                contentUrlPolicyManager,
                cacheManager,
                downloadService,
                videoPresentationEventReporter,
                playbackSupportEvaluator,
                drmSystem,
                playbackHealthServiceController,
                rendererSchemeController,
                subtitlesEngine,
                LifecycleProfilerFactory.createLifecycleProfiler(),
                liveWindowDuration,
                timelineMonitor,
                playbackMediaEventReporters,
                contentManagementEventBus,
                adEventTransport,
                playbackSessionFailureManager,
                new ConsumptionIdProvider()), // TODO: DI

                new PLSMBasedPlaybackSessionContext(videoOptions, rendererSchemeController),

                ExecutorBuilder.newBuilderFor(PlayerLifecycleStateMachine.class)
                        .withFixedThreadPoolSize(1)
                        .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG) // TODO: DI
                        .build(),
                playbackConfig.getPlayerLifecycleStateMachineTerminateTimeout().getTotalMilliseconds());
    }

    /**
     * The executor must run one task at a time, because trigger order depends on it, for example
     * Restart before Prepare in restart. The public constructor builds a fixed pool of one thread.
     * terminateTimeoutMillis bounds how long terminate blocks.
     */
    PlayerLifecycleStateMachine(final PlaybackSessionResources playbackSessionResources,
                                final PlaybackSessionContext playbackSessionContext,
                                final ExecutorService executor,
                                final long terminateTimeoutMillis)
    {
        super(EXECUTOR_NAME);

        mPlaybackSessionResources = playbackSessionResources;
        mPlaybackSessionContext = playbackSessionContext;
        mExecutor = executor;
        mTerminateTimeoutMillis = terminateTimeoutMillis;

        final IdleState idleState = new IdleState(this, playbackSessionResources, playbackSessionContext);
        final PreparingState preparingState = new PreparingState(this, mPlaybackSessionResources, mPlaybackSessionContext);
        final ActiveState activeState = new ActiveState(this, mPlaybackSessionResources, mPlaybackSessionContext);
        final TeardownState teardownState = new TeardownState(this, mPlaybackSessionResources, mPlaybackSessionContext);

        // Only Idle has a PREPARE transition. Preparing and Active register none, so preparing
        // again goes through RESTART: teardown, then TEARDOWN_COMPLETE back to Idle, then the next
        // PREPARE. Teardown registers no other way out.
        setupState(idleState) //
                .registerTransition(PREPARE, preparingState)
                .registerTransition(RESTART, teardownState)
                .registerTransition(TEARDOWN, teardownState);

        setupState(preparingState) //
                .registerTransition(ACTIVATE, activeState)
                .registerTransition(RESTART, teardownState)
                .registerTransition(TEARDOWN, teardownState);

        setupState(activeState) //
                .registerTransition(RESTART, teardownState)
                .registerTransition(TEARDOWN, teardownState);

        setupState(teardownState) //
                .registerTransition(TEARDOWN_COMPLETE, idleState);

        // The machine begins in Idle, so the first useful trigger is PREPARE from prepare.
        start(idleState);
    }

    /* This should be handled in the IdleState. */
    @Override
    public void prepare(@Nonnull final VideoSpecification videoSpec,
                        @Nullable final File storagePath,
                        @Nullable final String contentUrlSetId,
                        @Nullable final AudioVideoUrls audioVideoUrls)
    {
        checkNotNull(videoSpec, "spec");
        // Two or more audio track ids fail with IllegalArgumentException before the storage path
        // is saved or anything is queued.
        checkArgument(videoSpec.getAudioTrackIds().size() <= 1, "Video specifications for playback need 0 or 1 audio track ids.");
        // Save out the storage path: any restarts from this point on will re-use this path.
        mStoragePath = storagePath;
        doTriggerAsync(new Triggers.Prepare(videoSpec, storagePath, contentUrlSetId, audioVideoUrls));
    }

    /* This should be handled in the PreparingState. */
    @Override
    public void start(@Nonnull final VideoRenderingSettings videoOutputSettings) {
        // Output settings are passed along with the Activate trigger. isRendering reads them back
        // from the context.
        doTriggerAsync(new Triggers.Activate(videoOutputSettings));
    }

    @Override
    public VideoPlaybackEngine getPlaybackEngine() {
        return mPlaybackSessionContext.getPlaybackEngine();
    }

    /* This should be handled in the ActiveState. */
    @Override
    public void terminate(final boolean releaseResources, @Nullable final MediaException terminationCause) {
        // The TearDown trigger is queued before the executor is shut down below. If it were queued
        // after shutdown, doTriggerAsync would drop it. awaitTermination then waits for it and for
        // any earlier triggers to finish.
        doTriggerAsync(new Triggers.TearDown(releaseResources));

        synchronized (mExecutor) {
            try {
                handleTerminationCause(terminationCause);
                mExecutor.shutdown();

                // Block until all currently running or pending tasks are complete, or the timeout expires.
                // Since we have just called shutdown(), no new tasks will be accepted, so we do not have to wrap
                // this call in a loop "while (mExecutor.awaitTermination(timeout, units) == false)".
                final boolean successfullyTerminated =
                        mExecutor.awaitTermination(mTerminateTimeoutMillis, TimeUnit.MILLISECONDS);

                // On timeout a trigger may still be running on the executor. The DRM lock is then
                // force released from this thread instead.
                if (!successfullyTerminated) {
                    String reportDetails = String.format("Failed to terminate player in the allotted time: %s ms",
                            mTerminateTimeoutMillis);
                    forceReleaseDrmSystemLock(reportDetails);
                }
            } catch (final InterruptedException ie) {
                // The executor was already shut down here but may not have finished, so the lock
                // is force released as on timeout.
                String reportDetails = String.format("Interrupted while trying to terminate: %s", ie.getMessage());
                forceReleaseDrmSystemLock(reportDetails);
            }
        }
    }

    /**
     * Notifies the failure manager of the media exception, evicts cached content when the error code is one of the
     * configured license failure errors, and force releases the drm lock when the drm framework is busy, in order
     * to avoid locking up the drm system for all video.
     */
    private void handleTerminationCause(@Nullable final MediaException terminationCause) {
        // A null cause sends no failure notice, evicts nothing and forces no DRM release.
        if (terminationCause == null) {
            return;
        }

        DLog.logf("Termination cause: %s", terminationCause);

        // First, notify the configured {@link PlaybackSessionFailureManager}, which will notify all registered callbacks
        // informing them that the playback session has terminated unexpectedly.
        final PlaybackSessionFailureManager failureManager = mPlaybackSessionResources.getPlaybackSessionFailureManager();
        failureManager.notifyMediaException(terminationCause, mPlaybackSessionContext.getRendererSchemeType());

        //This is a list of error strings which when triggered by a failure will result in the cached asset being removed from disk if it exists.
        Set<String> licenseFailureErrorStrings = mPlaybackSessionResources.getPlaybackConfig().getLicenseFailureErrorStrings();
        // The error code's string form is matched against the configured list, so an empty list
        // never evicts.
        if (licenseFailureErrorStrings.contains(terminationCause.getErrorCode().toString())) {
            final VideoCacheManager cacheManager = mPlaybackSessionResources.getCacheManager();
            final VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();
            // Evict the cache asset from disk if it exists.
            if (videoSpec != null && cacheManager.queryFor(videoSpec) != null) {
                final String details = "Triggering eviction of cached content due to missing or expired key in license";
                DLog.warnf(details);
                cacheManager.evict(videoSpec, "CacheEvictionLicenseError", details);
            }
        }

        // Matched by external code, so any error code sharing the busy error's external code also
        // forces the release.
        if (terminationCause.getErrorCode().getExternalCode() == LicenseError.AIV_DRM_FRAMEWORK_BUSY.getExternalCode()) {
            final String reportDetails = String.format(
                    Locale.getDefault(),
                    "Force released the drm lock because %s caused the session to terminate.",
                    terminationCause);

            // This release and the timeout release in terminate can both happen during one
            // terminate call. Each one still passes the checks in forceReleaseDrmSystemLock.
            forceReleaseDrmSystemLock(reportDetails);
        }
    }

    /**
     * Shuts down DRM playback for the current title and reports a forceReleaseDrm metric. Does
     * nothing when busy recovery is disabled, when there is no video spec or no active content
     * session, or when the session has no encoded encryption header. A ContentException is logged
     * and swallowed so termination carries on. Runs on the caller's thread, not on the executor.
     */
    private void forceReleaseDrmSystemLock(@Nonnull final String reportDetails) {
        if (mPlaybackSessionResources.getPlaybackConfig().isDrmSystemBusyRecoveryEnabled()) {
            try{
                // TODO list -
                // 1. Log abnormal state if any of these are null and track the conditions
                // 2. Make this code part of drmsystem. no need for player to interact with that
                // 3. add metric reporters here? May not be needed as not reporters might be active and then we need to add call back etc.
                // 4. Fix DI? Lot to refactor for that last point.
                // 5. There are cases where the triggereing and other code does not need to be executed ion mexecutor. Thus we need to check for that situation and if the executor has been shutdown then just call in the same thread.
                // In fact we should have some abstraction so if we need at any point we can disable and part or add more parts for optimization.
                final VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();
                final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
                if (videoSpec != null && contentSession != null && contentSession.isActive()) {
                    final String encodedParam = contentSession.getEncodedEncryptionHeader();
                    final DrmScheme drmScheme = mPlaybackSessionContext.getDrmScheme();
                    final RendererSchemeType rendererSchemeType = mPlaybackSessionContext.getRendererSchemeType();
                    if (encodedParam != null) {
                        // A session with a download is reported to the DRM system as Download,
                        // otherwise as Streaming.
                        final ConsumptionType consumptionType = (mPlaybackSessionContext.getDownload() == null)
                                ? ConsumptionType.Streaming
                                : ConsumptionType.Download;
                        mPlaybackSessionResources.getDrmSystem()
                                .shutdownPlayback(videoSpec.getTitleId(), encodedParam, consumptionType, drmScheme, rendererSchemeType);
                        // Logging and the metric happen only after shutdownPlayback returns. If it
                        // throws ContentException, nothing is reported beyond the warning below.
                        DLog.warnf(reportDetails);

                        mPlaybackSessionResources.getEventReporter()
                                .getPlaybackReporter().reportMetric(QOSEventName.Information.toString(),
                                "forceReleaseDrm",
                                null,
                                reportDetails,
                                null);
                    }
                }
            } catch (final ContentException ce) {
                DLog.warnf("Failed to release the drm system lock because of %s.", ce);
            }
        }
    }
    @Override @Nonnull public PlaybackSessionContext getContext() { return mPlaybackSessionContext; }

    @Nonnull
    @Override
    public PlaybackSessionResources getResources() {
        return mPlaybackSessionResources;
    }

    @Override
    public void restart(@Nonnull final VideoSpecification videoSpec, @Nonnull final PlaybackRestartEvent cause) {
        checkNotNull(videoSpec, "spec");
        checkNotNull(cause, "cause");
        checkArgument(videoSpec.getAudioTrackIds().size() <= 1,
                "Video specifications for playback need 0 or 1 audio track ids.");
        // Audio track changes are reported and an AudioTrackChangeEvent is posted at time zero
        // before the restart is queued.
        if (EventSubtypes.Audio.PLAYBACK_AUDIO_TRACK_CHANGE_TYPES.contains(cause.getTypeString())) {
            mPlaybackSessionResources.getMediaEventReportersMain().getAloysiusInteractionReporter()
                    .reportAudioTrackChange();
            final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
            mPlaybackSessionResources.getPlaybackEventTransport().postEvent(new AudioTrackChangeEvent(ZERO,
                    cause.getLanguageCode(), contentSession == null ? null : contentSession.getConsumptionId(),
                    videoSpec.getPrimaryAudioTrackId()));
        }
        // Read on the caller thread before the Restart trigger is queued, so the running session's
        // settings are reused for the new start.
        final VideoRenderingSettings outputSettings = mPlaybackSessionContext.getOutputSettings();
        // Restart, Prepare and Activate are queued in this order. On a one-thread executor, the
        // teardown therefore finishes before the new prepare and start run.
        doTriggerAsync(new Triggers.Restart(videoSpec, cause));
        // This triggers the asynchronous operation of switching between video tracks and we need to ensure restart action is executed first followed by prepare and start
        prepare(videoSpec, mStoragePath, cause.getContentUrlSetId(), cause.getAudioVideoUrls());
        // Without output settings, start was never called. The restart then stops after queuing
        // prepare, leaving the session to wait in Preparing for a later start.
        if (outputSettings != null) {
            start(outputSettings);
        } else {
            DLog.warnf("PLSM: Restart called before start");
        }
    }

    /**
     * Only queues the trigger. The state change happens later on the executor thread, so callers
     * return before it takes effect.
     */
    private void doTriggerAsync(@Nonnull final Trigger<Triggers.Type> trigger) {
        // terminate shuts the executor down while holding this same lock. So the isShutdown check
        // and the execute call happen as one step with respect to terminate, and no trigger is
        // handed to a shut-down executor. Triggers that arrive after terminate are dropped without
        // notice.
        synchronized (mExecutor) {
            if (!mExecutor.isShutdown()) {
                class DoTriggerAsyncRunnable implements Runnable {
                    @Override
                    public void run() {
                        PlayerLifecycleStateMachine.this.doTrigger(trigger);
                    }
                }

                // This will cause the resulting Runnable to be queued until it can execute.
                mExecutor.execute(new DoTriggerAsyncRunnable());
            }
        }
    }

    @Override
    @Nullable
    public ContentSession getContentSession()
    {
        return mPlaybackSessionContext.getContentSession();
    }

    @Override
    @Nullable
    public VideoCacheManager getCacheManager()
    {
        return mPlaybackSessionResources.getCacheManager();
    }

    @Override
    @Nullable
    public PlaybackDataSource getDataSource()
    {
        return mPlaybackSessionContext.getDataSource();
    }

    @Override
    @Nullable
    public UserDownload getDownload()
    {
        return mPlaybackSessionContext.getDownload();
    }

    @Override
    public boolean isRendering()
    {
        // "Rendering" here only means output settings are present in the context.
        return mPlaybackSessionContext.getOutputSettings() != null;
    }
}
