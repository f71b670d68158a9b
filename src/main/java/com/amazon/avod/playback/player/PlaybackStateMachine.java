/*
 * Runs the playback engine's state machine on one dedicated worker thread. startProcessing starts
 * that thread and enqueues an InitializeAction. From then on the worker enters a state, calls its
 * onExecute repeatedly, pulls actions from the action queue, and asks the current state which
 * state each action leads to, moving on as soon as one maps. A MediaException thrown while
 * entering or running a state becomes one retriable, restart, termination or fatal event on the
 * event transport, may trigger a manifest upload, and sends the machine into the Error state.
 * shutdown enqueues a ShutdownAction and blocks until the worker has entered and exited the
 * Shutdown state and its thread ends.
 */
package com.amazon.avod.playback.player;

import amazon.android.config.ConfigurationValue;
import android.os.Process;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerConfig;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.drm.DecryptionContextFactory;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporterInterface;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.PlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.PlaybackNeedsTerminationEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.ActionType;
import com.amazon.avod.playback.player.actions.InitializeAction;
import com.amazon.avod.playback.player.actions.ShutdownAction;
import com.amazon.avod.playback.player.states.PlaybackEngineState;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.amazon.avod.playback.player.states.PlaybackStateFactory;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.qos.ErrorReportingConfiguration;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * mState is assigned in the constructor and afterwards only by the worker thread in processStates;
 * other threads read it through getPlaybackState.
 */
class PlaybackStateMachine {

    // Worker thread priorities used per playback state.
    private static final int mDefaultThreadPriority = -16;
    /**
     * Android priorities run from -20, the most urgent, to 19. The worker is therefore scheduled
     * most eagerly in states other than Playing and Paused, less eagerly while Playing, and at the
     * normal priority 0 while Paused.
     */
    private static final int mPlayingThreadPriority = -4;
    private static final int mPausedThreadPriority = 0;

    /**
     * The default HTTP error code to attach to an error if no actual code is known or it does not pertain to the error.
     */
    private static final int DEFAULT_HTTP_ERROR_CODE = 0;

    private final PlaybackEventTransport mEventTransport;
    /**
     * This queue is the only source of the actions the worker consumes; startProcessing, shutdown
     * and enqueueAction all feed it.
     */
    private final PlaybackActionQueue mActionQueue;
    /**
     * Maps a PlaybackState value to the state object that the loop enters; the private constructor
     * builds it on the same action queue this machine polls.
     */
    private final PlaybackStateFactory mStateFactory;
    /**
     * Read once at construction, so a later change to the config value does not affect a machine
     * that already exists.
     */
    private final boolean mShouldChangeThreadPriorityBetweenStates;
    private final ManifestCapturerInterface mManifestCapturer;
    private final ErrorReportingConfiguration mErrorConfig;
    private final boolean mIsUploadManifestsWhenFatalEnabled;
    /**
     * Upper bound on error severity that still triggers a manifest upload; compared in
     * postManifestIfNecessary.
     */
    private final int mErrorSeverityLevelToUploadManifest;
    private PlaybackEngineState mState;

    /**
     * Written by the thread calling shutdown and read by the worker's error handler; volatile
     * makes the write visible to the worker without a lock.
     */
    private volatile boolean mIsShutdownEnqueued = false;

    /**
     * Started once by startProcessing. Its body ends when processStates leaves its loop after the
     * Shutdown state, and that is what shutdown waits for with join.
     */
    private final Thread mWorkerThread = new ProfiledThread(new Runnable() {
        @Override
        public void run() {
            /*
             * We don't need fancy realtime audio, but don't bother everyone else on the system
             * either. Use this as a polite compromise that inflicts the rest of the system only
             * sparingly.
             */
            Process.setThreadPriority(mDefaultThreadPriority);

            processStates();
        }
    }, String.format("%s:WorkerThread", getClass().getSimpleName()), Profiler.TraceLevel.INFO);

    /**
     * The other constructors funnel into this one. The machine starts in Uninitialized, which
     * startProcessing requires.
     */
    PlaybackStateMachine(@Nonnull final PlaybackEventTransport eventTransport,
            @Nonnull final PlaybackActionQueue actionQueue,
            @Nonnull final PlaybackStateFactory stateFactory,
            @Nonnull final PlaybackStateMachineConfig playbackStateMachineConfig,
            @Nonnull final ManifestCapturerInterface manifestCapturer,
            @Nonnull final ErrorReportingConfiguration errorReportingConfiguration,
            final boolean isUploadManifestsWhenFatalEnabled,
            final int errorSeverityLevelToUploadManifest) {
        this.mEventTransport = Preconditions.checkNotNull(eventTransport, "eventTransport");
        this.mActionQueue = Preconditions.checkNotNull(actionQueue, "actionQueue");
        this.mStateFactory = Preconditions.checkNotNull(stateFactory, "stateFactory");
        this.mState = mStateFactory.getState(PlaybackState.Uninitialized);
        Preconditions.checkNotNull(playbackStateMachineConfig, "playbackStateMachineConfig");
        this.mShouldChangeThreadPriorityBetweenStates = playbackStateMachineConfig.shouldChangeThreadPriorityBetweenStates();
        this.mManifestCapturer = Preconditions.checkNotNull(manifestCapturer, "manifestCapturer");
        this.mErrorConfig = Preconditions.checkNotNull(errorReportingConfiguration, "errorConfig");
        this.mIsUploadManifestsWhenFatalEnabled = isUploadManifestsWhenFatalEnabled;
        this.mErrorSeverityLevelToUploadManifest = errorSeverityLevelToUploadManifest;
    }

    /**
     * Each machine built this way gets a fresh action queue, but shares the
     * NetworkConnectionManager and PlaybackStateMachineConfig singletons.
     */
    public PlaybackStateMachine(
            final PlaybackEventTransport eventTransport,
            final DecryptionContextFactory contextFactory,
            final PlaybackConfig playbackConfig,
            final VideoRenderer videoRenderer,
            final VideoPlaybackTimeline videoTimeline,
            final MediaProfiler profiler,
            final RendererScheme selectedRendererSchemeType,
            final AloysiusPlaybackReporterInterface aloysiusPlaybackReporter,
            @Nonnull final AloysiusInteractionReporterInterface aloysiusInteractionReporter,
            @Nonnull final ManifestCapturerInterface manifestCapturer) {
        this(eventTransport,
             contextFactory,
             playbackConfig,
             new PlaybackActionQueue(),
             videoRenderer,
             videoTimeline,
             profiler,
             NetworkConnectionManager.getInstance(),
             selectedRendererSchemeType,
             PlaybackStateMachineConfig.getInstance(),
             aloysiusPlaybackReporter,
             aloysiusInteractionReporter,
             manifestCapturer);
    }

    //CHECKSTYLE:OFF AvoidInlineConditionals, NeedBraces
    private PlaybackStateMachine(
            final PlaybackEventTransport eventTransport,
            final DecryptionContextFactory contextFactory,
            final PlaybackConfig playbackConfig,
            final PlaybackActionQueue actionQueue,
            final VideoRenderer videoRenderer,
            final VideoPlaybackTimeline videoTimeline,
            final MediaProfiler profiler,
            final NetworkConnectionManager connectionMgr,
            final RendererScheme selectedRendererScheme,
            @Nonnull final PlaybackStateMachineConfig stateMachineConfig,
            @Nonnull final AloysiusPlaybackReporterInterface aloysiusPlaybackReporter,
            @Nonnull final AloysiusInteractionReporterInterface aloysiusInteractionReporter,
            @Nonnull final ManifestCapturerInterface manifestCapturer) {
        // The same actionQueue instance goes to both the state factory and this machine. Manifest
        // upload settings are read from ManifestCapturerConfig.INSTANCE at construction.
        this(eventTransport,
             actionQueue,
             new PlaybackStateFactory(actionQueue,
                     videoRenderer,
                     eventTransport,
                     videoTimeline,
                     profiler,
                     connectionMgr,
                     contextFactory,
                     playbackConfig,
                     selectedRendererScheme,
                     aloysiusPlaybackReporter,
                     aloysiusInteractionReporter),
             stateMachineConfig,
             manifestCapturer,
             new ErrorReportingConfiguration(),
             ManifestCapturerConfig.INSTANCE.isUploadManifestsWhenFatalEnabled(),
             ManifestCapturerConfig.INSTANCE.getErrorSeverityLevelToUploadManifest());
    }
    //CHECKSTYLE:ON

    public synchronized void startProcessing(final AudioFormat encodedAudioFormat) {
        Preconditions.checkState(mState.getState() == PlaybackState.Uninitialized);

        // Replaces the name the thread was given when it was created.
        mWorkerThread.setName("AIV.Player.PlaybackStateMachine");
        mWorkerThread.start();

        // The thread starts before this action is queued. The worker first enters Uninitialized
        // with a null action, then picks up Initialize, which PlaybackStateTransitionTable maps to
        // Initializing.
        enqueueAction(new InitializeAction(encodedAudioFormat));
    }

    public void enqueueAction(final Action action) {
        mActionQueue.enqueueAction(action);
    }

    public void shutdown(final boolean shouldRetainReusableComponents) {
        /*
         * Order is important here! First set the shutdown enqueued flag to true, then enqueue the
         * shutdown action.
         */
        mIsShutdownEnqueued = true;
        final Stopwatch stopwatch = Stopwatch.createStarted(Tickers.androidTicker());
        DLog.logf("Starting shutdown, joining threads.");

        try {
            // Because the flag is already set, a renderer-initialize failure that the worker hits
            // after this point is reported as retriable rather than fatal.
            enqueueAction(new ShutdownAction(shouldRetainReusableComponents));

            // join returns at once if the thread was never started. An interrupt is only logged,
            // so shutdown can then return while the worker is still running.
            mWorkerThread.join();
        } catch (final InterruptedException ex) {
            DLog.exceptionf(ex);
        }

        DLog.logf("Shutdown complete in %s.", new TimeSpan(stopwatch.stop()));
    }

    /**
     * Returns the last state whose onEnter completed, not one that is still being entered.
     */
    public PlaybackEngineState getPlaybackState() {
        return mState;
    }

    @Nonnull
    public PlaybackStateFactory getStateFactory() {
        return mStateFactory;
    }

    /**
     * Body of the worker thread. nextState holds the state to enter and action holds the action
     * that caused the transition; both carry over from one outer pass to the next.
     */
    private void processStates() {
        // The first pass re-enters Uninitialized with a null action; startProcessing has checked
        // that the machine stands there.
        PlaybackEngineState nextState = mStateFactory.getState(PlaybackState.Uninitialized);
        Action action = null;
        final Stopwatch timer = Stopwatch.createUnstarted(Tickers.androidTicker());

        // Each pass enters one state, runs it until an action maps elsewhere, and exits it. The
        // loop ends once the Shutdown state has been entered and exited.
        while (mState.getState() != PlaybackState.Shutdown) {
            // Track details about the error type for use in transition failure handler.
            boolean isRetriable = false;
            // Reset on every pass so that an error on a non-retriable branch never reuses the
            // values recorded for an earlier retriable one.
            int httpErrorCode = DEFAULT_HTTP_ERROR_CODE;

            try {
                timer.reset();
                timer.start();
                DLog.logf("Entering playback state: %s", nextState.getClass().getSimpleName());
                // mState changes only after onEnter returns. If onEnter throws, mState still names
                // the previous state, whose onExit has already run, and the error is reported
                // against that state.
                nextState.onEnter(action);
                mState = nextState;

                // Priority is applied again on every state entry. For example, Playing to
                // Buffering moves the worker from -4 back to -16.
                if (mShouldChangeThreadPriorityBetweenStates) {
                    switch (mState.getState()) {
                        case Playing:
                            Process.setThreadPriority(mPlayingThreadPriority);
                            break;
                        case Paused:
                            Process.setThreadPriority(mPausedThreadPriority);
                            break;
                        default:
                            Process.setThreadPriority(mDefaultThreadPriority);
                            break;
                    }
                }

                // Cleared so the inner loop keeps going until an action yields a transition.
                nextState = null;

                try {
                    // The Shutdown check in the loop condition lets the Shutdown state run
                    // onExecute once and exit without waiting for an action.
                    do {
                        // onExecute runs before every poll of the queue, so a state keeps doing
                        // its work until an action maps to a new state.
                        mState.onExecute();
                        action = mActionQueue.getNextAction();
                        if (action != null) {
                            // A null result means the current state has no transition for this
                            // action. The action is then dropped and the loop polls again;
                            // Shutdown is the one exception and throws below.
                            final PlaybackState stateValue = mState.getNextState(action);
                            if (stateValue != null) {
                                nextState = mStateFactory.getState(stateValue);
                            }

                            // We have to handle this before the first check of state, as its
                            // perfectly valid for someone to enqueue a shutdown action and the same
                            // time that the executing logic inside the current state starts
                            // executing.
                            if (action.getActionType() == ActionType.Shutdown
                                    && nextState == null) {
                                // If this exception gets hit, then a state transition has been
                                // added with a Shutdown action in an inner state. Ensure that all
                                // transition tables have a Shutdown action mapping, no exceptions.
                                throw new PlaybackException(PlaybackException.PlaybackError.UNHANDLED_SHUTDOWN_ACTION,
                                        "Unhandled shutdown action. this should not happen!!");
                            }

                            if (nextState != null) {
                                DLog.logf("Current state: %s, next: %s, action: %s",
                                        mState.getState(),
                                        nextState.getState(),
                                        action.getActionType());
                            }
                        }
                    } while (mState.getState() != PlaybackState.Shutdown && nextState == null);
                } finally {
                    // Because this is a finally block, the time is logged and onExit runs even
                    // when onExecute or the transition lookup throws. Every state whose onEnter
                    // succeeded is therefore exited exactly once.
                    DLog.logf("Spent %s in playback state: %s",
                            TimeSpan.fromMicroseconds(timer.stop().elapsed(TimeUnit.MICROSECONDS)),
                            mState.getClass().getSimpleName());
                    mState.onExit();
                }
            } catch (final MediaException ex) {
                // Only MediaException is handled here. Its error code selects exactly one event to
                // post, and the machine then heads to Error.
                DLog.exceptionf(ex, "Transitioning playback states");

                // Set up a default error here, some need further work.
                final long playbackTime =
                    getPlaybackState().getPlaybackTimeInNanoseconds();
                // playbackTime and the consumption id below come from mState, the last state that
                // was entered successfully.
                final MediaInternalErrorCode errorCode = ex.getErrorCode();

                PlaybackErrorEvent error2Report;

                // Renderer-initialize failures count as retriable only once shutdown has been
                // requested; the same codes without the flag fall through to the fatal branch.
                if (mIsShutdownEnqueued
                        && (errorCode.equals(PlaybackException.PlaybackError.RENDERER_INITIALIZE_TIMEOUT)
                                || errorCode.equals(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED)
                                || errorCode.equals(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED_CODEC_CONFIG)
                                || errorCode.equals(PlaybackException.PlaybackError.RENDERER_INITIALIZE_NULL_SURFACE))) {
                    // If we fail to initialize during shutdown, report a retriable error.
                    error2Report = new RetriablePlaybackErrorEvent(new TimeSpan(playbackTime), ex);
                    mEventTransport.postEvent(error2Report);
                    // Only the two retriable branches record isRetriable and the HTTP code, and
                    // both feed the severity lookup in postManifestIfNecessary.
                    isRetriable = error2Report.isRetriable();
                    httpErrorCode = error2Report.getHttpErrorCode();
                } else if (errorCode.equals(PlaybackException.PlaybackError.CONTENT_BUFFERING_NO_DATA_CONNECTION)
                        || errorCode.equals(PlaybackException.PlaybackError.PLAYBACK_CONTENT_BUFFERING_CONNECTION_RESTRICTED)
                        || errorCode.equals(PlaybackException.PlaybackError.DOWNLOAD_CONTENT_BUFFERING_CONNECTION_RESTRICTED)) {
                    // Retry on the buffering errors when network details changed during buffering.
                    error2Report = new RetriablePlaybackErrorEvent(new TimeSpan(playbackTime), ex);
                    mEventTransport.postEvent(error2Report);
                    isRetriable = error2Report.isRetriable();
                    httpErrorCode = error2Report.getHttpErrorCode();
                } else if (errorCode.equals(PlaybackException.PlaybackError.RENDERER_CONFIGURE_WITH_INVALID_SURFACE)) {
                    // Report that playback needs to be terminated rather than retried.
                    mEventTransport.postEvent(new PlaybackNeedsTerminationEvent(ex));
                } else if (errorCode.equals(PlaybackException.PlaybackError.RENDERER_AUDIOTRACK_DIED_RESTART_PLAYER)) {
                    /*
                     * If the underlying AudioTrack has been destroyed, there is no way to
                     * continue the stream. Restart the player.
                     */
                    mEventTransport.postEvent(PlaybackRestartEvent.newAudioTrackDiedRestartPlayerEvent(playbackTime, ex.getMessage()));
                } else if (errorCode.equals(PlaybackException.PlaybackError.RENDERER_DECODER_STALLED)) {
                    // RendererActivityWatchdog raises this code when the renderer timestamp stays
                    // flat for longer than its inactivity threshold.
                    mEventTransport.postEvent(PlaybackRestartEvent.newRendererDecoderStalledRestartEvent(playbackTime));
                } else if (errorCode.equals(PlaybackException.PlaybackError.CORRUPT_FRAGMENT_ERROR)) {
                    mEventTransport.postEvent(PlaybackRestartEvent.newPlayerCorruptedFragmentRestartEvent(ex.getMessage()));
                } else {
                    // Any code not matched above is fatal and is tagged with the current state's
                    // consumption id.
                    mEventTransport.postEvent(
                            new FatalPlaybackErrorEvent(
                                    new TimeSpan(playbackTime),
                                    ex,
                                    getPlaybackState().getConsumptionId()));
                }

                // Attempt to post manifest if necessary before entering the Error state.
                postManifestIfNecessary(ex, isRetriable, httpErrorCode);

                // Always transition to the error state after a failed transition.
                nextState = mStateFactory.getState(PlaybackState.Error);
            }
        }
    }

    /**
     * Severity comes from ErrorReportingConfiguration, using the retriable flag and HTTP code. For
     * example, with the level configured as 2, severities 1 and 2 upload the manifest and 3 does
     * not; nothing uploads while the feature is disabled.
     */
    private void postManifestIfNecessary(
            @Nonnull final MediaException exception,
            final boolean isRetriable,
            final int httpErrorCode) {
        Preconditions.checkNotNull(exception, "exception");

        final int severity =
                mErrorConfig.getSeverityFor(exception, isRetriable, httpErrorCode);

        // Only attempt to upload the manifest if the configured severity is not above what the
        // error has been classified as.
        if (mIsUploadManifestsWhenFatalEnabled
                && severity <= mErrorSeverityLevelToUploadManifest) {
            DLog.logf("Attempt to post manifest due to exception: %s", exception);

            // Post up the manifest.
            mManifestCapturer.uploadFromException(exception);
        }
    }

    /**
     * Wraps the boolean that turns per-state thread priority changes on; it defaults to true.
     */
    static class PlaybackStateMachineConfig extends MediaConfigBase {
        private final ConfigurationValue<Boolean> mShouldChangeThreadPriorityBetweenStates = newBooleanConfigValue(
                "playback_shouldChangeThreadPriorityBetweenStates", true);

        private PlaybackStateMachineConfig() {
        }

        @Nonnull
        public static PlaybackStateMachineConfig getInstance() {
            return SingletonHolder.INSTANCE;
        }

        public boolean shouldChangeThreadPriorityBetweenStates() {
            // Evaluated on every call, but PlaybackStateMachine reads it only once, in its
            // constructor.
            return mShouldChangeThreadPriorityBetweenStates.getValue();
        }

        /**
         * The JVM initializes this nested class, and so INSTANCE, only when getInstance first
         * touches it, so one instance exists per class loader.
         */
        private static final class SingletonHolder {
            public static final PlaybackStateMachineConfig INSTANCE = new PlaybackStateMachineConfig();
        }

    }
}
