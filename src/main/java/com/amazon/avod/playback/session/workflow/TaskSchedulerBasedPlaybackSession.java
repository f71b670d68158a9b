/*
 * Implements a playback session that keeps request data in a context object, collaborators in a
 * resources object, and hands prepare, restart and terminate to a PlayerLifecycleWorkflow. Prepare
 * and restart store their inputs in the context before delegating, because the workflow's task
 * graphs read everything from the context. A start call does not touch the workflow; it records
 * the output settings and posts a launch event. An atomic flag lets terminate take effect only
 * once; after that, prepare, start and restart are logged and ignored. The getters read through to
 * the context or resources.
 */
package com.amazon.avod.playback.session.workflow;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
import com.amazon.avod.media.service.PlaybackHealthServiceController;
import com.amazon.avod.playback.LifecycleProfilerFactory;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.PlaybackLaunchedEvent;
import com.amazon.avod.playback.event.playback.AudioTrackChangeEvent;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.session.ConsumptionIdProvider;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionFailureManager;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.SmoothStreamingBitrateChangeAdapter;
import com.amazon.avod.playback.smoothstream.SmoothStreamingContentEventAdapter;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticDataCollector;
import com.amazon.avod.playback.smoothstream.fsm.VideoPlaybackEngineFactory;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.qos.metadata.EventSubtypes;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TaskSchedulerBasedPlaybackSession implements PlaybackSession {

    /**
     * Indicates wither {@link #terminate(boolean, MediaException)} has been called.
     */
    private final AtomicBoolean mIsTerminated = new AtomicBoolean(false);

    /**
     *  Master workflow coordinating player events and internal operation
     */
    private final PlayerLifecycleWorkflow mPlayerLifecycleWorkflow;

    /**
     * The {@link PlaybackSessionContext} contains the majority of information about the current state of this
     * {@link PlaybackSession}.
     */
    private final PlaybackSessionContext mContext;

    /**
     * The {@link PlaybackSessionResources} holds references to objects that are neither data related (e.g. metadata) nor
     * specifically related to the state of playback.
     */
    private final PlaybackSessionResources mResources;

    /**
     * Initializes a {@link TaskSchedulerBasedPlaybackSession} with the specified {@link PlayerLifecycleWorkflow},
     * {@link PlaybackSessionContext} and {@link PlaybackSessionResources}.
     *
     * @param playerLifecycleWorkflow
     *            The {@link PlayerLifecycleWorkflow}.
     * @param playbackSessionContext
     *            The {@link PlaybackSessionContext}.
     * @param playbackSessionResources
     *            The {@link PlaybackSessionResources}.
     */
    TaskSchedulerBasedPlaybackSession(
            @Nonnull final PlayerLifecycleWorkflow playerLifecycleWorkflow,
            @Nonnull final PlaybackSessionContext playbackSessionContext,
            @Nonnull final PlaybackSessionResources playbackSessionResources) {

        // Each argument is checked for null here, so a session never holds a null workflow,
        // context or resources object.
        this.mPlayerLifecycleWorkflow = Preconditions.checkNotNull(playerLifecycleWorkflow, "playerLifecycleWorkflow");
        this.mContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        this.mResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
    }

    /**
     * Assembles the DAG-based context and resources from the injected collaborators. The renderer
     * scheme controller goes to both objects, and a new lifecycle profiler and a new
     * ConsumptionIdProvider are created for each session.
     */
    public TaskSchedulerBasedPlaybackSession(
            @Nonnull final PlayerLifecycleWorkflow playerLifecycleWorkflow,
            @Nonnull final ExecutorService executorService,
            @Nonnull final ContentSessionFactory contentSessionFactory,
            @Nonnull final MediaProfiler mediaProfiler,
            @Nonnull final VideoPlaybackEngineFactory playbackEngineFactory,
            @Nonnull final PlaybackEventTransport playbackEventTransport,
            @Nonnull final DiagnosticDataCollector diagnosticDataCollector,
            @Nonnull final SmoothStreamingBitrateChangeAdapter bitrateChangeAdapter,
            @Nonnull final SmoothStreamingContentEventAdapter contentEventAdapter,
            @Nonnull final AVODContentUrlPolicyManager urlPolicyManager,
            @Nonnull final VideoCacheManager cacheManager,
            @Nonnull final DownloadService downloadService,
            @Nonnull final SmoothStreamingVideoPresentationEventReporter videoPresentationEventReporter,
            @Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
            @Nonnull final BaseDrmSystem drmSystem,
            @Nonnull final PlaybackHealthServiceController healthServiceController,
            @Nonnull final RendererSchemeController rendererSchemeController,
            @Nonnull final SubtitlesEngine subtitlesEngine,
            @Nonnull final LiveWindowDuration liveWindowDuration,
            @Nonnull final AdUriProxy adUriProxy,
            @Nonnull final AdPlanFactory adPlanFactory,
            @Nonnull final VideoPlayerLifecyleEventHandler videoPlayerLifecyleEventHandler,
            @Nonnull final VideoOptions videoOptions,
            @Nonnull final TimelineMonitor timelineMonitor,
            @Nonnull final PlaybackMediaEventReporters.Factory mediaEventReportersFactory,
            @Nonnull final ContentManagementEventBus contentManagementEventBus,
            @Nonnull final AdEventTransport adEventTransport,
            @Nonnull final PlaybackSessionFailureManager playbackSessionFailureManager) {
        this(playerLifecycleWorkflow,
                new DAGBasedPlaybackSessionContext(videoOptions, rendererSchemeController),
                new DAGBasedPlaybackSessionResources(executorService,
                        contentSessionFactory,
                        mediaProfiler,
                        playbackEngineFactory,
                        playbackEventTransport,
                        diagnosticDataCollector,
                        bitrateChangeAdapter,
                        contentEventAdapter,
                        urlPolicyManager,
                        cacheManager,
                        downloadService,
                        videoPresentationEventReporter,
                        playbackSupportEvaluator,
                        drmSystem,
                        healthServiceController,
                        rendererSchemeController,
                        subtitlesEngine,
                        LifecycleProfilerFactory.createLifecycleProfiler(),
                        liveWindowDuration,
                        adUriProxy,
                        adPlanFactory,
                        videoPlayerLifecyleEventHandler,
                        timelineMonitor,
                        mediaEventReportersFactory,
                        contentManagementEventBus,
                        adEventTransport,
                        playbackSessionFailureManager,
                        new ConsumptionIdProvider()
                    )
                );
    }

    /** {@inheritDoc} */
    @Override
    public void prepare(@Nonnull final VideoSpecification videoSpecification,
                        @Nullable final File storagePath,
                        @Nullable final String preBuffereredManifestContent,
                        @Nullable final AudioVideoUrls audioVideoUrls) {

        // Checked first, so after terminate a prepare neither changes the context nor reaches the
        // workflow.
        if (this.mIsTerminated.get()) {
            DLog.warnf("Ignoring prepare call after Terminate for %s", this);
            return;
        }

        // A null URL set leaves any URLs already stored in the context unchanged.
        if (audioVideoUrls != null) {
            mContext.setAudioVideoUrls(audioVideoUrls);
        }
        // A null spec throws NullPointerException here, after any URLs have already been stored.
        this.mContext.setVideoSpec(Preconditions.checkNotNull(videoSpecification, "videoSpecification"));
        // The storage path is always overwritten, including with null.
        this.mContext.setStoragePath(storagePath);

        // Delegate to LifeCycleWorkflow
        this.mPlayerLifecycleWorkflow.preparePlaybackSession(this);
    }

    /** {@inheritDoc} */
    @Override
    public void start(@Nonnull final VideoRenderingSettings outputSettings) {
        // Start after terminate is ignored in the same way as prepare.
        if (this.mIsTerminated.get()) {
            DLog.warnf("Ignoring start call after Terminate for %s", this);
            return;
        }
        Preconditions.checkNotNull(outputSettings, "settings");
        // Start needs a spec set by an earlier prepare or restart; otherwise this throws
        // NullPointerException.
        final VideoSpecification videoSpec = Preconditions.checkNotNull(this.mContext.getVideoSpec(), "videoSpecification");

        // Storing the settings is what makes isRendering return true from now on.
        this.mContext.setOutputSettings(outputSettings);
        this.mContext.notifyPlaybackStarted();
        // The launch event carries the spec's start time and whether the primary player was
        // already prepared at this moment. A start that arrives before preparation finishes
        // reports false for the second value.
        this.mResources.getPlaybackEventTransport().postEvent(new PlaybackLaunchedEvent(videoSpec.getStartTime(),
                this.mContext.isPrimaryPlayerPrepared(),
                outputSettings.getSurfaceHandlingMode()));
    }

    /** {@inheritDoc} */
    @Override
    public void restart(@Nonnull final VideoSpecification videoSpecification,
                        @Nonnull final PlaybackRestartEvent playbackRestartEvent) {
        // Restart after terminate is ignored, so no restart task or new graph is built.
        if (this.mIsTerminated.get()) {
            DLog.warnf("Ignoring restart call after Terminate for %s", this);
            return;
        }
        // Audio track switches are reported before the restart is delegated. This reads the
        // current content session's consumption id, null while no content session exists yet. It
        // also reads the primary audio track id from the new spec.
        if (EventSubtypes.Audio.PLAYBACK_AUDIO_TRACK_CHANGE_TYPES.contains(playbackRestartEvent.getTypeString())) {
            // The interaction reporter is called before the event is posted, and only for
            // track-change restart types.
            this.mResources.getMediaEventReportersMain().getAloysiusInteractionReporter().reportAudioTrackChange();
            final ContentSession contentSession = getContentSession();
            AudioTrackChangeEvent audioTrackChangeEvent =
                    new AudioTrackChangeEvent(TimeSpan.ZERO,
                                              playbackRestartEvent.getLanguageCode(),
                                              contentSession == null ? null : contentSession.getConsumptionId(),
                                              videoSpecification.getPrimaryAudioTrackId());
            this.mResources.getPlaybackEventTransport().postEvent(audioTrackChangeEvent);
        }

        // The new spec must be in the context before delegating, because the workflow's restart
        // reads the spec from the context for its log line, its restart task and its capturer
        // choice.
        this.mContext.setVideoSpec(Preconditions.checkNotNull(videoSpecification, "videoSpecification"));

        // Delegate to LifeCycleWorkflow
        this.mPlayerLifecycleWorkflow.restartPlaybackSession(this, playbackRestartEvent);
    }

    /** {@inheritDoc} */
    @Override
    public void terminate(final boolean success, @Nullable final MediaException mediaException) {
        // compareAndSet lets exactly one caller flip the flag. That includes the workflow's
        // exception callback, so concurrent or repeated terminate calls reach the workflow only
        // once.
        if (!this.mIsTerminated.compareAndSet(false, true)) {
            DLog.warnf("Ignoring rogue terminate call for %s", this);
            return;
        }

        // Delegate to LifeCycleWorkflow
        this.mPlayerLifecycleWorkflow.terminate(this, success, mediaException);
    }

    /** {@inheritDoc} */
    @Nonnull
    @Override
    public PlaybackSessionContext getContext() {
        return this.mContext;
    }

    /** {@inheritDoc} */
    @Nonnull
    @Override
    public PlaybackSessionResources getResources() {
        return this.mResources;
    }

    /**
     * @return The {@link VideoPlaybackEngine} for this {@link PlaybackSession}, or {@code null} if one isn't present at this time.
     */
    @Nullable
    @Override
    public VideoPlaybackEngine getPlaybackEngine() {
        // Reads through to the context on every call, so the value changes as workflow tasks fill
        // the context in.
        return this.mContext.getPlaybackEngine();
    }

    /**
     * @return The {@link PlaybackDataSource} for this {@link PlaybackSession}, or {@code null} if one isn't present at this time.
     */
    @Nullable
    @Override
    public PlaybackDataSource getDataSource() {
        return this.mContext.getDataSource();
    }

    /**
     * @return The {@link ContentSession} for this {@link PlaybackSession}, or {@code null} if one isn't present at this time.
     */
    @Nullable
    @Override
    public ContentSession getContentSession() {
        // Used by restart to get the consumption id for audio track change events. It returns null
        // until a task stores a content session.
        return this.mContext.getContentSession();
    }

    /** {@inheritDoc} */
    @Nullable
    @Override
    public VideoCacheManager getCacheManager() {
        return this.mResources.getCacheManager();
    }

    /**
     * @return {@code true} if output settings are enabled.
     */
    @Override
    public boolean isRendering() {
        // Based only on whether start has stored output settings, not on whether frames are
        // actually being rendered.
        return this.mContext.getOutputSettings() != null;
    }

    /**
     * @return The {@link UserDownload} for this {@link PlaybackSession} if one is available.
     */
    @Nullable
    @Override
    public UserDownload getDownload() {
        // Reads the download held in the context, or null if none is set.
        return this.mContext.getDownload();
    }
}
