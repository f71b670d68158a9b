package com.amazon.avod.media.service;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.playback.PlaybackCompletedEvent;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A {@link PlaybackHealthServiceController} schedules calls to the
 * Playback Health Service at a defined interval and acts on the results
 * by restarting playback, closing the player or scheduling the next call.
 * The Playback Health Service will be called no more frequently than the
 * minimum heartbeat.
 */
public class PlaybackHealthServiceController {

    /**
     * Lock used to synchronize accesses to the executor service.
     */
    private final Object mMutex = new Object();

    /**
     * The {@link PlaybackEventTransport} instance used to tell the PlayerController to restart playback.
     */
    private PlaybackEventTransport mPlaybackEventTransport;

    /**
     * The {@link PlaybackEventReporter} instance used to report error messages
     * from the Playback Health Service as QOS events.
     */
    private PlaybackEventReporter mPlaybackEventReporter;

    /**
     * The {@link ScheduledExecutorService} used to create schedulable threads.
     */
    private ScheduledExecutorService mScheduledExecutorService;

    /**
     * The {@link PlaybackHealthServiceClient} instance to perform heartbeat check.
     */
    private PlaybackHealthServiceClient mPlaybackHealthServiceClient;

    /**
     * PlaybackRestartEvent that is intended for PHS.
     */
    private final PlaybackRestartEvent mPlaybackRestartEvent;

    /**
     * The {@link VideoPlaybackEngine} instance used to retrieve the current playback position
     * when the player is closed.
     */
    private VideoPlaybackEngine mVideoPlaybackEngine;

    /**
     * The minimum value for the heartbeat, in seconds.
     */
    private int mMinimumHeartbeatDuration;

    /**
     * The heartbeat from the latest response, in seconds.
     */
    private int mHeartbeat;

    /**
     * If this setting is set to {@code True}, the {@link PlaybackHealthServiceController}
     * shall respect the responseJSON field with the action to close the player.
     */
    private boolean mShouldRespectPlaybackHealthServiceClosePlayerActionFlag;

    /**
     * Name of the executor service that the health service client will use.
     */
    private static final String PLAYBACK_HEALTH_SERVICE_EXECUTOR_NAME = "AIV.Player.PlaybackHealthServiceClientExecutor";

    /**
     * Constructor that accepts the {@link AVODServiceConfig}.
     *
     * @param config reference to AVODServicesConfig singleton.
     * @param playbackRestartEvent any {@link PlaybackRestartEvent} that the {@link PlaybackHealthServiceController} will post when it needs to trigger restart playback. N.B this class will not modify it in any way. The caller must ensure that any field of this object will not be modified.
     */
    PlaybackHealthServiceController(@Nonnull final AVODServiceConfig config, @Nonnull final PlaybackRestartEvent playbackRestartEvent) {
        // The event is stored as given and posted unchanged on every restart request, so the
        // caller must not alter it afterwards.
        this.mPlaybackRestartEvent = Preconditions.checkNotNull(playbackRestartEvent, "playbackRestartEvent");

        Preconditions.checkNotNull(config, "config");
        this.mMinimumHeartbeatDuration = config.getPlaybackHealthServiceMinimumHeartbeatDurationInSeconds();
        // Starts at the minimum, so a retry after a failed first call waits exactly the minimum
        // heartbeat.
        this.mHeartbeat = this.mMinimumHeartbeatDuration;
        this.mShouldRespectPlaybackHealthServiceClosePlayerActionFlag = config.shouldRespectPlaybackHealthServiceClosePlayerActionFlag();
    }

    /**
     * Constructor with no parameters for default PlaybackRestartEvent.
     */
    public PlaybackHealthServiceController() {
        // Reads the singleton config once; later config changes do not reach this instance.
        this(AVODServiceConfig.getInstance(), PlaybackRestartEvent.newHealthServiceRestartEvent());
    }

    /**
     * Initializes the PlaybackHealthServiceController after the player is started and playback urls are available.
     * This is the real implementation of the method that will be called in production code.
     *
     * @param contentSession {@link ContentSession} containing the {@link com.amazon.avod.player.ContentRequest}.
     * @param deviceAccountIdentity the {@link AndroidIdentity} of the account used to build the request.
     * @param playbackEventTransport {@link PlaybackEventTransport} for raising playback events.
     * @param playbackEventReporter the {@link PlaybackEventReporter} used to send metrics.
     * @param audioVideoUrls {@link AudioVideoUrls}.
     * @param videoSpecification {@link VideoSpecification}.
     * @param videoPlaybackEngine {@link VideoPlaybackEngine}.
     */
    public void initialize(@Nonnull final ContentSession contentSession,
            @Nonnull final AndroidIdentity deviceAccountIdentity,
            @Nonnull final PlaybackEventTransport playbackEventTransport,
            @Nonnull final PlaybackEventReporter playbackEventReporter,
            @Nonnull final AudioVideoUrls audioVideoUrls,
            @Nonnull final VideoSpecification videoSpecification,
            @Nonnull final VideoPlaybackEngine videoPlaybackEngine) {
    	// A single thread means at most one health check runs at a time. Each run schedules the
    	// next only when it finishes, so calls never overlap.
    	this.initialize(playbackEventTransport, 
                playbackEventReporter, 
                ScheduledExecutorBuilder.newBuilder(PLAYBACK_HEALTH_SERVICE_EXECUTOR_NAME)
                        .withFixedThreadPoolSize(1)
                        .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                        .build(),
                new PlaybackHealthServiceClient(contentSession, deviceAccountIdentity, audioVideoUrls, videoSpecification),
                videoPlaybackEngine);
    }
    
    /**
     * Initialize the fields of the class.
     *
     *
     * The first check runs after the minimum heartbeat duration; later checks use
     * the heartbeat of each response, but never less than the minimum.
     *
     * @param playbackEventTransport {@link PlaybackEventTransport} for raising playback events.
     * @param playbackEventReporter reporter for sending QOS metrics.
     * @param scheduledExecutorService the {@link ScheduledExecutorService} to be used for PlaybackHealthServiceController.
     * @param playbackHealthServiceClient the PHS client to perform heartbeat check.
     * @param videoPlaybackEngine the {@link VideoPlaybackEngine} instance used to retrieve the current playback position.
     */
    void initialize(@Nonnull final PlaybackEventTransport playbackEventTransport, 
    					  @Nonnull final PlaybackEventReporter playbackEventReporter,
    					  @Nonnull final ScheduledExecutorService scheduledExecutorService,
    					  @Nonnull final PlaybackHealthServiceClient playbackHealthServiceClient, 
    					  @Nonnull final VideoPlaybackEngine videoPlaybackEngine) {
    	this.mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
    	this.mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
    	this.mScheduledExecutorService = Preconditions.checkNotNull(scheduledExecutorService, "scheduledExecutorService");
    	this.mPlaybackHealthServiceClient = Preconditions.checkNotNull(playbackHealthServiceClient, "playbackHealthServiceClient");
    	this.mVideoPlaybackEngine = Preconditions.checkNotNull(videoPlaybackEngine, "videoPlaybackEngine");
    	
        // Holding the mutex orders this first schedule against shutdown() and against rescheduling
        // from the runnable.
        synchronized (mMutex) {
            // The first call waits the minimum heartbeat. For example, a minimum of 30 makes the
            // first call 30 s after initialize.
            this.mScheduledExecutorService.schedule(mPlaybackHealthServiceRunnable, this.mMinimumHeartbeatDuration, TimeUnit.SECONDS);
        }
        DLog.logf("PlaybackHealthServiceController initialization complete.");
    }

    /**
     * Stops the scheduled health checks.
     */
    public void shutdown() {
        // The runnable checks isShutdown and schedules under this same mutex, so shutdown cannot
        // slip between that check and the schedule.
        synchronized (mMutex) {
            // Null when initialize was never called.
            if (mScheduledExecutorService != null) {
                // A call already in progress is not interrupted. The isShutdown check in
                // scheduleNextPlaybackHealthServiceCall ends the chain after that call.
                this.mScheduledExecutorService.shutdown();
            }
        }

        DLog.logf("PlaybackHealthServiceController shutdown complete.");
    }

    /**
     * {@link Runnable} object used by the {@link ScheduledExecutorService}. Used to encapsulate the logic in a scheduled thread.
     */
    final Runnable mPlaybackHealthServiceRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                // Returning here schedules nothing more, so health checks stop for the rest of
                // this controller's life.
                if (mPlaybackHealthServiceClient.isInBadState()) {
                    DLog.errorf("Playback health service client is in bad state. Health service checking is skipped.");
                    return;
                }
                // A blocking network call on the executor thread.
                final PlaybackHealthServiceResponse playbackHealthServiceResponse = mPlaybackHealthServiceClient.getPlaybackHealthServiceResponseWithServiceCall();

                // An error is only reported and logged. The action flags and heartbeat of the same
                // response are still applied.
                if (playbackHealthServiceResponse.hasErrorMessage()) {
                    // getErrorMessage throws when errorInfo is null. hasErrorMessage has just
                    // ruled that out.
                    final String errorLogMessage = String.format("Error message from Playback Health Service: %s", PlaybackHealthServiceError.getErrorMessage(playbackHealthServiceResponse));
                    reportErrorMessage(errorLogMessage);
                    
                    DLog.errorf(errorLogMessage);
                }

                // The raw value is stored, even if zero or negative. The minimum is enforced only
                // when scheduling.
                mHeartbeat = playbackHealthServiceResponse.getHeartbeat();

                // Close takes priority over restart. With the config flag off, a close request
                // falls through to the restart check or to rescheduling.
                if (playbackHealthServiceResponse.shouldClosePlayer() && mShouldRespectPlaybackHealthServiceClosePlayerActionFlag) {
                    DLog.logf("Playback Health Service requested that the player be closed.");
                    // The completion event carries the playback position at the moment of closing.
                    mPlaybackEventTransport.postEvent(new PlaybackCompletedEvent(new TimeSpan(mVideoPlaybackEngine.getCurrentPositionInNanos())));
                } else if (playbackHealthServiceResponse.shouldCallPrs()) {
                    // After a close or restart nothing is rescheduled, so this controller makes no
                    // further calls.
                    mPlaybackEventTransport.postEvent(mPlaybackRestartEvent);
                } else {
                    scheduleNextPlaybackHealthServiceCall();
                }
            } catch (final PlaybackHealthServiceException e) {
                // Only this exception type leads to a retry. Any other exception leaves the run
                // without scheduling a next call.
                final String errorMessage = String.format("Error while retrieving response from PlaybackHealthServiceController: %s", e.toString());
                DLog.errorf(errorMessage);
                reportErrorMessage(errorMessage);
                // The retry uses the heartbeat of the last successful response, or the minimum if
                // none has arrived yet.
                scheduleNextPlaybackHealthServiceCall();
            }
        }

        // Delay is max(minimum, heartbeat). With a minimum of 30, a heartbeat of 10 gives 30 s and
        // a heartbeat of 60 gives 60 s.
        private void scheduleNextPlaybackHealthServiceCall() {
            synchronized (mMutex) {
                // After shutdown() the executor would reject new tasks, so scheduling is skipped.
                if (!mScheduledExecutorService.isShutdown()) {
                    mScheduledExecutorService.schedule(
                            mPlaybackHealthServiceRunnable,
                            Math.max(mMinimumHeartbeatDuration, mHeartbeat),
                            TimeUnit.SECONDS);
                } else {
                    // Reaching this branch ends the check chain without error.
                    DLog.logf("ScheduledExecutorService has been shutdown.");
                }
            }
        }

        // Sent as an Information QOS event under the "PlaybackHealthService" name; the two other
        // fields are left null.
        private void reportErrorMessage(final String errorLogMessage){
            mPlaybackEventReporter.reportMetric(
                    QOSEventName.Information.toString(),
                    "PlaybackHealthService",
                    null,
                    errorLogMessage,
                    null);
        }
    };
}
