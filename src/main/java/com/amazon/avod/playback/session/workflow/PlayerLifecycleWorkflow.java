/*
 * Builds dependency graphs of playback setup tasks and runs them on a DAG scheduler, with one lock
 * so that prepare, restart and terminate calls do not overlap. A prepare registers the full graph,
 * including ad and preroll tasks, and then starts processing. A restart first stops processing
 * while a restart task runs, then registers a smaller graph with no ad tasks and starts processing
 * again. A terminate stops processing while a shutdown task runs and does not start it again.
 * Every task shares one internal EventBus and gets a per-session ExceptionCallback that posts a
 * fatal error event and terminates the session.
 */
package com.amazon.avod.playback.session.workflow;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturer;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestUploaderFactory;
import com.amazon.avod.content.smoothstream.manifest.acquisition.NoOpManifestCapturer;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.config.PlayerLifecycleConfig;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.session.workflow.scheduler.DAGTaskScheduler;
import com.amazon.avod.playback.session.workflow.scheduler.TaskScheduler;
import com.amazon.avod.playback.session.workflow.tasks.AdPlayerTriggeredOnPrepared;
import com.amazon.avod.playback.session.workflow.tasks.ConsumePrerolls;
import com.amazon.avod.playback.session.workflow.tasks.ExceptionCallback;
import com.amazon.avod.playback.session.workflow.tasks.GetPlayerResources;
import com.amazon.avod.playback.session.workflow.tasks.LaunchPlaybackHealthService;
import com.amazon.avod.playback.session.workflow.tasks.MainPlayerTriggeredOnPrepared;
import com.amazon.avod.playback.session.workflow.tasks.PreloadPrerollBreaks;
import com.amazon.avod.playback.session.workflow.tasks.PrepareAdPlan;
import com.amazon.avod.playback.session.workflow.tasks.PrepareContentSession;
import com.amazon.avod.playback.session.workflow.tasks.PrepareDRMScheme;
import com.amazon.avod.playback.session.workflow.tasks.PrepareDownloadResources;
import com.amazon.avod.playback.session.workflow.tasks.PrepareLicense;
import com.amazon.avod.playback.session.workflow.tasks.PreparePlaybackSession;
import com.amazon.avod.playback.session.workflow.tasks.PreparePlayerEngine;
import com.amazon.avod.playback.session.workflow.tasks.PrepareRenderScheme;
import com.amazon.avod.playback.session.workflow.tasks.PrepareStreamingResources;
import com.amazon.avod.playback.session.workflow.tasks.RestartPlaybackSessionTask;
import com.amazon.avod.playback.session.workflow.tasks.ShutdownPlaybackSessionTask;
import com.amazon.avod.playback.session.workflow.tasks.StartPlayback;
import com.amazon.avod.playback.session.workflow.tasks.StartPlaybackSignal;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Handles lifecycle changes for popular player API calls.
 */
public class PlayerLifecycleWorkflow {

    /**
     * Lock to coordinate execution of player lifecycle API on mTaskScheduler. Prevents conflicts
     * between parallel calls to any variant of player prepare, start, restart, shutdown.
     */
    private final Object mSessionLock = new Object();

    /**
     * Internal bus used for coordinating events within the {@code mTaskScheduler}.
     */
    private final EventBus mEventBus;

    /**
     * A DAG based scheduler to schedule working with the underlying graph.
     */
    private final TaskScheduler mTaskScheduler;

    /**
     * The configured maximum sets both the scheduler's concurrency limit and the size of its fixed
     * thread pool, so the two always match. For example, a value of 4 allows at most four tasks at
     * once, each with its own pool thread.
     */
    @Inject
    PlayerLifecycleWorkflow(@Nonnull final PlayerLifecycleConfig config) {
        // One bus is created per workflow and shared by every graph it builds, including graphs
        // rebuilt after a restart.
        this.mEventBus = new EventBus("PlayerLifecycleWorkflowEventBus");
        final int maxConcurrentTask = config.getDAGMaximumConcurrentTasks();

        this.mTaskScheduler = new DAGTaskScheduler(
                mEventBus,
                maxConcurrentTask,
                ScheduledExecutorBuilder
                        .newBuilderFor(DAGTaskScheduler.class)
                        .withFixedThreadPoolSize(maxConcurrentTask)
                        .build());
    }

    /**
     * Creates the task objects for a fresh prepare and registers them with their prerequisites. It
     * only registers them; the caller must call startProcessing afterwards. Every task receives
     * the same bus and exception callback, and most also receive the session's resources and
     * context, which is how the tasks share their results.
     */
    private void createNewAdEnabledExecutionPlan(final PlaybackSession playbackSession) {
        final PlaybackSessionContext context = playbackSession.getContext();
        final PlaybackSessionResources resources = playbackSession.getResources();
        final ExceptionCallback exceptionCallback = this.getExceptionCallback(playbackSession);
        // The spec may be null here; the null check below treats a missing spec the same as a
        // non-live stream.
        final VideoSpecification videoSpecification = playbackSession.getContext().getVideoSpec();
        final ManifestCapturerInterface manifestCapturer;
        // Only live streams get a real capturer backed by a new uploader; everything else gets the
        // no-op capturer. The same capturer instance is passed to both PrepareContentSession and
        // PreparePlayerEngine, so both tasks work with one capturer.
        if ((videoSpecification != null) && videoSpecification.isLiveStream()) {
            manifestCapturer = new ManifestCapturer(new ManifestUploaderFactory().createManifestUploader(), videoSpecification);
        } else {
            manifestCapturer = new NoOpManifestCapturer();
        }

        // GetPlayerResources is built only in this plan. The restart plan has no counterpart, so a
        // restart reuses whatever it left in the resources and context.
        final GetPlayerResources getPlayerResources
                = new GetPlayerResources(
                mEventBus,
                exceptionCallback,
                resources,
                context);
        final PreparePlaybackSession preparePlaybackSession
                = new PreparePlaybackSession(
                playbackSession,
                mEventBus,
                exceptionCallback);
        final StartPlaybackSignal startPlaybackSignal
                = new StartPlaybackSignal(
                        playbackSession,
                        mEventBus,
                        exceptionCallback);
        final PrepareDownloadResources prepareDownloadResources
                = new PrepareDownloadResources(
                        mEventBus,
                        exceptionCallback,
                        resources,
                        context);
        final PrepareStreamingResources prepareStreamingResources
                = new PrepareStreamingResources(
                        mEventBus,
                        exceptionCallback,
                        resources,
                        context);
        final PrepareRenderScheme prepareRenderScheme
                = new PrepareRenderScheme(
                        mEventBus,
                        exceptionCallback,
                        resources,
                        context);
        final PrepareDRMScheme prepareDrmScheme
                = new PrepareDRMScheme(
                        mEventBus,
                        exceptionCallback,
                        resources,
                        context);
        final PrepareContentSession prepareContentSession
                = new PrepareContentSession(
                        playbackSession,
                        mEventBus,
                        exceptionCallback,
                        manifestCapturer);
         final PreparePlayerEngine preparePlayerEngine
                = new PreparePlayerEngine(
                        mEventBus,
                        exceptionCallback,
                        resources,
                        context,
                        manifestCapturer);
        final PrepareLicense prepareLicense
                = new PrepareLicense(
                        mEventBus,
                        exceptionCallback,
                        resources,
                        context);
        final StartPlayback startPlayback
                = new StartPlayback(
                        mEventBus,
                        exceptionCallback,
                        resources,
                        context);
        final LaunchPlaybackHealthService launchPlaybackHealthService
                = new LaunchPlaybackHealthService(
                        playbackSession,
                        mEventBus,
                        exceptionCallback);

        //Scheduling rules for the main playback lifecycle workflow
        final PrepareAdPlan prepareAdPlan = new PrepareAdPlan(mEventBus, exceptionCallback, resources, context);
        final PreloadPrerollBreaks preloadPrerollBreaks = new PreloadPrerollBreaks(mEventBus, exceptionCallback, context);
        final MainPlayerTriggeredOnPrepared mainPlayerTriggeredOnPrepared
                = new MainPlayerTriggeredOnPrepared(mEventBus, exceptionCallback, resources, context);

        final AdPlayerTriggeredOnPrepared adPlayerTriggeredOnPrepared
                = new AdPlayerTriggeredOnPrepared(mEventBus, exceptionCallback, resources, context);
        final ConsumePrerolls consumePrerolls = new ConsumePrerolls(mEventBus, exceptionCallback, resources, context);

        // Add a main workflow DAG
        mTaskScheduler.addTask(getPlayerResources);// Prepare step
        // PreparePlaybackSession and GetPlayerResources are registered with no prerequisites, so
        // they are the roots of this graph.
        mTaskScheduler.addTask(preparePlaybackSession);
        // The start signal waits only on session preparation. This lets it become ready in
        // parallel with the longer resource and engine chain.
        mTaskScheduler.addTask(startPlaybackSignal, preparePlaybackSession);
        mTaskScheduler.addTask(prepareDownloadResources, preparePlaybackSession);
        // Streaming resources need both roots. Download resources need only session preparation.
        mTaskScheduler.addTask(prepareStreamingResources, preparePlaybackSession, getPlayerResources);

        // Ads
        mTaskScheduler.addTask(prepareAdPlan, preparePlaybackSession, getPlayerResources);
        // Prerolls are preloaded only after both the ad plan and the content session have
        // finished. This ties the ad branch to the main content chain.
        mTaskScheduler.addTask(preloadPrerollBreaks, prepareAdPlan, prepareContentSession);

        // The render and DRM schemes each wait for both download and streaming resources. The two
        // can then run in parallel before the content session joins them.
        mTaskScheduler.addTask(prepareRenderScheme, prepareDownloadResources, prepareStreamingResources);
        mTaskScheduler.addTask(prepareDrmScheme, prepareDownloadResources, prepareStreamingResources);
        // The content session is the join point of the render and DRM branches. Both the engine
        // and the license wait on it.
        mTaskScheduler.addTask(prepareContentSession, prepareRenderScheme, prepareDrmScheme);
        mTaskScheduler.addTask(preparePlayerEngine, prepareContentSession);//Load step
        mTaskScheduler.addTask(prepareLicense, prepareContentSession);
        // The main player counts as prepared only after the engine, the license and the preroll
        // preload have all finished.
        mTaskScheduler.addTask(mainPlayerTriggeredOnPrepared, preparePlayerEngine, prepareLicense, preloadPrerollBreaks); // Playback prepared, Start Playback concurrently
        // The ad player depends only on the preroll preload, so it can be ready before the main
        // player is.
        mTaskScheduler.addTask(adPlayerTriggeredOnPrepared, preloadPrerollBreaks);
        // Prerolls are consumed only after playback has been signalled to start and the ad player
        // is prepared.
        mTaskScheduler.addTask(consumePrerolls, startPlaybackSignal, adPlayerTriggeredOnPrepared);
        // Playback starts only when both the preroll stage and the main player are ready. This is
        // the last join in the graph.
        mTaskScheduler.addTask(startPlayback, consumePrerolls, mainPlayerTriggeredOnPrepared); // Start Playback step
        // The health service is launched last, once playback has started.
        mTaskScheduler.addTask(launchPlaybackHealthService, startPlayback);
    }

    // Builds the task graph used when an existing session is restarted.
    private void createRestartExecutionPlan(final PlaybackSession playbackSession,
        final PlaybackRestartEvent playbackRestartEvent
    ) {
        // The spec is read from the context before anything else. The session's restart stores the
        // new spec there before it delegates, so this value is the new one.
        final PlaybackSessionContext context = playbackSession.getContext();
        final VideoSpecification videoSpecification = context.getVideoSpec();
        // The URLs from the restart event are stored in the context before any task is built.
        // Every restart task that reads the context then sees the new URLs.
        context.setAudioVideoUrls(playbackRestartEvent.getAudioVideoUrls());

        final PlaybackSessionResources resources = playbackSession.getResources();
        final ExceptionCallback exceptionCallback = this.getExceptionCallback(playbackSession);
        final ManifestCapturerInterface manifestCapturer;

        // The capturer is chosen by the same rule as in the prepare plan: a real capturer for live
        // specs, otherwise the no-op one.
        if ((videoSpecification != null) && videoSpecification.isLiveStream()) {
            manifestCapturer = new ManifestCapturer(new ManifestUploaderFactory().createManifestUploader(), videoSpecification);
        } else {
            manifestCapturer = new NoOpManifestCapturer();
        }

        final PreparePlaybackSession preparePlaybackSession
            = new PreparePlaybackSession(
            playbackSession,
            mEventBus,
            exceptionCallback);
        final StartPlaybackSignal startPlaybackSignal
            = new StartPlaybackSignal(
                playbackSession,
                mEventBus,
                exceptionCallback);
        final PrepareDownloadResources prepareDownloadResources
            = new PrepareDownloadResources(
                mEventBus,
                exceptionCallback,
                resources,
                context);
        final PrepareStreamingResources prepareStreamingResources
            = new PrepareStreamingResources(
                mEventBus,
                exceptionCallback,
                resources,
                context);
        final PrepareRenderScheme prepareRenderScheme
            = new PrepareRenderScheme(
                mEventBus,
                exceptionCallback,
                resources,
                context);
        final PrepareDRMScheme prepareDrmScheme
            = new PrepareDRMScheme(
                mEventBus,
                exceptionCallback,
                resources,
                context);
        // Unlike the prepare plan, the content session here is built with the restart event's
        // content URL set id.
        final PrepareContentSession prepareContentSessionWithConsumptionId
            = new PrepareContentSession(
                playbackSession,
                mEventBus,
                exceptionCallback,
                playbackRestartEvent.getContentUrlSetId(),
                manifestCapturer);
        final PreparePlayerEngine preparePlayerEngine
            = new PreparePlayerEngine(
                mEventBus,
                exceptionCallback,
                resources,
                context,
                manifestCapturer);
        final PrepareLicense prepareLicense
            = new PrepareLicense(
                mEventBus,
                exceptionCallback,
                resources,
                context);
        final StartPlayback startPlayback
            = new StartPlayback(
                mEventBus,
                exceptionCallback,
                resources,
                context);
        final LaunchPlaybackHealthService launchPlaybackHealthService
            = new LaunchPlaybackHealthService(
                playbackSession,
                mEventBus,
                exceptionCallback);

        // Add a main workflow DAG
        mTaskScheduler.addTask(preparePlaybackSession);
        // This graph has no GetPlayerResources and no ad tasks. PreparePlaybackSession is its only
        // root, and streaming resources depend on it alone.
        mTaskScheduler.addTask(startPlaybackSignal, preparePlaybackSession);
        mTaskScheduler.addTask(prepareDownloadResources, preparePlaybackSession);
        mTaskScheduler.addTask(prepareStreamingResources, preparePlaybackSession);
        // The render, DRM, content session, engine and license steps keep the same shape as in the
        // prepare plan.
        mTaskScheduler.addTask(prepareRenderScheme, prepareDownloadResources, prepareStreamingResources);
        mTaskScheduler.addTask(prepareDrmScheme, prepareDownloadResources, prepareStreamingResources);
        mTaskScheduler.addTask(prepareContentSessionWithConsumptionId, prepareRenderScheme, prepareDrmScheme);
        mTaskScheduler.addTask(preparePlayerEngine, prepareContentSessionWithConsumptionId);//Load step
        mTaskScheduler.addTask(prepareLicense, prepareContentSessionWithConsumptionId);
        // With no preroll stage, playback waits directly on the engine, the license and the start
        // signal.
        mTaskScheduler.addTask(startPlayback, preparePlayerEngine, prepareLicense, startPlaybackSignal);
        mTaskScheduler.addTask(launchPlaybackHealthService, startPlayback);
    }

    /**
     * Invoke playback preparation.
     */
    public void preparePlaybackSession(final PlaybackSession playbackSession) {
        // The lock prevents a prepare from registering tasks while a restart or terminate is
        // stopping or rebuilding the scheduler.
        synchronized (mSessionLock) {
            // This log line dereferences the video spec, so the session must set the spec before
            // it calls this method.
            DLog.logf("PLW - preparePlaybackSession for %s", playbackSession.getContext().getVideoSpec().getTitleId());
            //Start new player workflow
            createNewAdEnabledExecutionPlan(playbackSession);
            // Processing starts only after the whole graph has been registered, so no task runs
            // before all its prerequisites are known.
            mTaskScheduler.startProcessing();// Start DAG processor
        }
    }

    /**
     * Invoke playback restart.
     */
    public void restartPlaybackSession(final PlaybackSession playbackSession,
                                       final PlaybackRestartEvent restartEvent) {
        // This runs under the same lock as prepare and terminate, so stopping and rebuilding the
        // graph is one uninterrupted step.
        synchronized (mSessionLock) {
            final PlaybackSessionContext context = playbackSession.getContext();
            final VideoSpecification videoSpecification = context.getVideoSpec();
            // As in prepare, the spec must already be in the context, or this log call throws.
            DLog.logf("PLW - restartPlaybackSession for %s", videoSpecification.getTitleId());
            //Clean up for ongoing player workflow
            final RestartPlaybackSessionTask restartPlaybackSessionTask
                = new RestartPlaybackSessionTask(
                    mEventBus,
                    this.getExceptionCallback(playbackSession),
                    playbackSession.getResources(),
                    context,
                    videoSpecification,
                    restartEvent);

            // The current graph must be stopped and the restart task run before the new plan is
            // registered. Otherwise tasks from the old graph and the new graph would run on the
            // same scheduler at once.
            mTaskScheduler.stopProcessingAndExecuteTask(restartPlaybackSessionTask);// Now we are both "exclusive" and
            // "synchronous".
            //Restart new player workflow
            createRestartExecutionPlan(playbackSession, restartEvent);
            mTaskScheduler.startProcessing();// Either start again or start for first time.
        }
    }

    /**
     * Invoke playback shutdown.
     */
    public void terminate(final PlaybackSession playbackSession, final boolean normalExit, @Nullable final MediaException mediaException) {
        // Held across the stop so that a prepare or restart cannot register new tasks while
        // shutdown runs.
        synchronized (mSessionLock) {
            final PlaybackSessionContext context = playbackSession.getContext();
            DLog.logf("PLW - terminate for %s", context.getVideoSpec().getTitleId());
            final ShutdownPlaybackSessionTask shutdownPlaybackSessionTask
                    = new ShutdownPlaybackSessionTask(
                            mEventBus,
                            this.getExceptionCallback(playbackSession),
                            playbackSession.getResources(),
                            context,
                            normalExit,
                            mediaException);
            // No startProcessing follows, so the scheduler stays stopped after shutdown.
            mTaskScheduler.stopProcessingAndExecuteTask(shutdownPlaybackSessionTask);// Now we are both "exclusive"
            // and "synchronous".
        }
    }

    /**
     * Returns an {@link ExceptionCallback} for handling failures that occur in {@link PlaybackSession}s.
     */
    private ExceptionCallback getExceptionCallback(final PlaybackSession playbackSession)
    {
        // A new callback is created for each graph and each restart or shutdown task, and each one
        // captures the session it reports failures for.
        return new ExceptionCallback()
        {
            @Override
            public void call(final MediaException mediaException) {
                DLog.logf("PLW - exception being handled by ExceptionCallback");
                final ContentSession contentSession = playbackSession.getContentSession();
                // The consumption id is null if the failure happens before a content session
                // exists.
                final String consumptionId = contentSession == null ? null : contentSession.getConsumptionId();
                // The fatal error event is posted before the session is terminated, with a zero
                // time span and the failure itself.
                playbackSession.getResources().getPlaybackEventTransport().postEvent(new FatalPlaybackErrorEvent(TimeSpan.ZERO, mediaException, consumptionId));
                // The session's own terminate lets only its first call through. Later failures
                // still post their error events but do not reach the workflow's terminate again.
                playbackSession.terminate(false, mediaException);
            }
        };
    }
}
