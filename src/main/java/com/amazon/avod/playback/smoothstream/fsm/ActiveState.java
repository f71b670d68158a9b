/*
 * Runs the active phase of the player lifecycle state machine. On entry it stores the activation
 * trigger's rendering settings, may pause user downloads, restricts background downloads, prepares
 * a progressive-playback download when needed, subscribes to the playback event bus and launches
 * the playback engine. While subscribed, performance events feed reports into streaming and
 * live-cache content sessions, and the playback start event queues content URL policy validation
 * and, for enabled live streams, health service setup on the shared executor. A restarting content
 * session returns from entry before subscribing or launching. Exit unregisters from the event bus
 * and shuts down the health service controller.
 */
package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.media.service.AVODServiceConfig;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.playback.PlaybackPerformanceEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.reporting.MakeActiveCause;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * {@code PlayerLifecycleState} representing an active playback session.
 * @deprecated Remove this with PLSM.
 */
@Deprecated
class ActiveState extends PlayerLifecycleState {

    public ActiveState(final PlayerLifecycleStateMachine playerLifecycleStateMachine,
                       final PlaybackSessionResources playerResources,
                       final PlaybackSessionContext playbackSessionContext) {

        // Passing Type.ACTIVE lets the base class and the state machine identify this instance as
        // the active state.
        super(playerLifecycleStateMachine, Type.ACTIVE, playerResources, playbackSessionContext);
    }

    @Override
    protected void doEnter(@Nonnull final Trigger<Triggers.Type> trigger) {
        // Any other trigger type fails here with IllegalArgumentException before any state
        // changes. The cast on the next line needs the activation settings that only this trigger
        // carries.
        checkArgument(trigger instanceof Triggers.Activate, "trigger must be instance of Triggers.Activating");
        // These settings are stored even on the restart path below, which returns before launching
        // playback.
        final VideoRenderingSettings outputSettings = ((Triggers.Activate) trigger).getSettings();

        // we will use our outputSettings when playback actually starts, so we store it in our PlaybackSessionContext
        mPlaybackSessionContext.setOutputSettings(outputSettings);

        final UserDownloadManager downloadManager = mPlaybackSessionResources.getDownloadManager();

        // Pause downloads if configured
        if (mPlaybackSessionResources.getPlaybackConfig().shouldPauseDownloadWhileStreaming()) {
            // The returned token is kept in the session context. Nothing in this class releases
            // the pause.
            final PauseToken pauseToken = downloadManager.pause(PauseCause.PLAYBACK_STARTED_PAUSE);
            mPlaybackSessionContext.setDownloadsPausedToken(pauseToken);
        }

        // Restrict "background" downloads while playback is active.
        final DownloadService downloadService = mPlaybackSessionResources.getDownloadService();
        // This runs before the restart check, so restarts apply it as well. Exit does not undo it.
        downloadService.restrictBackgroundDownloads(true);

        // We always need a content session for playback.
        final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
        // A missing session throws IllegalStateException here, after downloads have already been
        // paused and restricted above.
        checkState(contentSession != null);

        // This early return also skips the event bus registration and the launch below. On a
        // restart the two subscriber methods therefore receive no events from this state.
        if (contentSession.isRestarting()) {
            // Since we actually started this session previously, everything is already in place from which we can
            // 'resume' playback. There's nothing to do here.
            return;
        }

        /*
         *  If the content session we just created is a progressive playback session, we need to prep the download
         *  for playback.
         */
        if (contentSession.getContext().getSessionType() == ContentSessionType.PROGRESSIVE_PLAYBACK) {
            // For progressive sessions a download must already be set in the context. A null here
            // throws NullPointerException at the first getState call.
            final UserDownload download = mPlaybackSessionContext.getDownload();

            // If the download is in an active state, make it the active download for progressive playback.
            final boolean isDownloadInActiveState = download.getState() == UserDownloadState.QUEUED ||
                    download.getState() == UserDownloadState.QUEUEING ||
                    download.getState() == UserDownloadState.DOWNLOADING ||
                    download.getState() == UserDownloadState.PAUSED ||
                    download.getState() == UserDownloadState.WAITING;

            // A download in any state outside the five listed skips makeActive, but the streaming
            // listener is still registered on the next step.
            if (isDownloadInActiveState) {
                downloadManager.makeActive(download, MakeActiveCause.PROGRESSIVE_PLAYBACK);
            }

            // Let the content session receive events for the streaming download.
            downloadManager.registerStreamingDownloadEventListener(download, contentSession);
        }

        // Clears any restriction so the session is not limited to content that is already
        // buffered.
        contentSession.setPlaybackRestrictedToBufferedContent(false);

        // Registration makes the Subscribe methods below receive events. Exit undoes it.
        mPlaybackSessionResources.getPlaybackEventTransport().registerEventBusHandler(this);

        // The DASH flag comes from the session context's content URL. The output settings passed
        // to launchPlayback are the ones stored at the start of this method.
        final boolean isDashStreaming = ContentUrl.isDashUrl(contentSession.getContext().getContentUrl());
        // we have everything we need with which to actually start playback, so go ahead and start it.
        mPlaybackSessionContext.getPlaybackEngine().launchPlayback(mPlaybackSessionContext.getOutputSettings(),
                                                                   mPlaybackSessionContext.getOfflineKeyId(),
                                                                   mPlaybackSessionContext.getDrmScheme(),
                                                                   mPlaybackSessionContext.getRendererSchemeType(),
                                                                   isDashStreaming);
    }

    /**
     * Exit runs the health service shutdown whether or not the health service was ever
     * initialized.
     */
    @Override
    public void exit(@Nonnull final Trigger<Triggers.Type> trigger) {
        Preconditions.checkNotNull(trigger, "exit() must be called with a valid trigger.");
        mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
        mPlaybackSessionResources.getPlaybackHealthServiceController().shutdown();
    }

    /**
     * Handler method for receiving a {@link PlaybackPerformanceEvent}.
     */
    @Subscribe
    public void onPlaybackPerformanceEvent(final PlaybackPerformanceEvent event) {
        final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
        // A missing session throws IllegalStateException. A session without a context is ignored
        // on the next check.
        checkState(contentSession != null);

        if (contentSession.getContext() == null) {
            return;
        }

        // Only streaming and live-cache sessions record the report. Progressive and other session
        // types drop the event.
        if (contentSession.getContext().getSessionType() == ContentSessionType.STREAMING ||
                contentSession.getContext().getSessionType() == ContentSessionType.LIVE_CACHE) {

            contentSession.setPlaybackPerformanceReport(event.getPlaybackPerformanceReport());
        }
    }

    /**
     * Subscription for the playback start event
     * @param event The playback start event
     */
    @Subscribe
    public void onPlaybackStartEvent(final PlaybackStartEvent event) {
        final ContentSession session = mPlaybackSessionContext.getContentSession();
        final VideoPresentationEventReporter videoPresentationEventReporter = mPlaybackSessionResources.getEventReporter();
        final PlaybackEventReporter playbackEventReporter = videoPresentationEventReporter.getPlaybackReporter();
        final AndroidIdentity identity = mPlaybackSessionResources.getIdentity();
        final PlaybackEventTransport playbackEventTransport = mPlaybackSessionResources.getPlaybackEventTransport();

        // These values are held in final locals so the anonymous runnables below can capture them.
        final ContentSessionContext context = session.getContext();
        final AudioVideoUrls audioVideoUrls = context.getAudioVideoUrls();
        final VideoSpecification videoSpecification = context.getSpecification();
        final RendererSchemeType contentRendererSchemeType = mPlaybackSessionContext.getRendererSchemeType();

        checkNotNull(session, "session");
        checkNotNull(videoPresentationEventReporter, "videoPresentationEventReporter");
        checkNotNull(playbackEventReporter, "playbackEventReporter");
        checkNotNull(identity, "identity");
        checkNotNull(playbackEventTransport, "playbackEventTransport");
        checkNotNull(audioVideoUrls, "audioVideoUrls");
        checkNotNull(videoSpecification, "videoSpecification");

        final ExecutorService executor = mPlaybackSessionResources.getExecutor();

        // Validation runs on the executor, off the event-dispatch path. A MediaException is logged
        // and passed to handleError. Other exceptions are not caught here.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mPlaybackSessionResources.getContentUrlPolicyManager().validate(
                            session, videoPresentationEventReporter.getUserWatchSessionId(), playbackEventReporter, contentRendererSchemeType);
                } catch (final MediaException me) {
                    DLog.exceptionf(me, "Caught exception asynchronously validating playback rights for content %s!", mPlaybackSessionContext.getVideoSpec());
                    handleError(me);
                }
            }
        });

        // Start PlaybackHealthService if live stream and enabled only
        if (videoSpecification.isLiveStream() && AVODServiceConfig.getInstance().getIsPlaybackHealthServiceEnabled(
                audioVideoUrls.getContentUrls().get(0).getAdsTrackingEndpoint())) {
            // Reached only for live streams where the service config enables the health service
            // for the first content URL's ads tracking endpoint. The content URL list must be
            // non-empty, or get(0) throws before this point.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The playback engine is read from the context when the task runs, not when
                    // the event arrives.
                    mPlaybackSessionResources.getPlaybackHealthServiceController().initialize(session, identity, playbackEventTransport,
                            playbackEventReporter, audioVideoUrls, videoSpecification,
                            mPlaybackSessionContext.getPlaybackEngine());
                }
            });
        }

    }
}
