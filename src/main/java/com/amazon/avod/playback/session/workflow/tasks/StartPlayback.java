/*
 * Starts playback, then finishes asynchronously once playback rights are validated. execute may
 * pause user downloads, then restricts background downloads. For progressive playback it makes the
 * backing download active and links it to the content session. It then registers this task on the
 * playback event transport and launches the engine. The start event handler passes rights
 * validation to the executor, and validatePlaybackRights reports success or failure and then
 * unregisters the handler. executeAbort also unregisters, so the handler is removed on both the
 * completion path and the abort path.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.playback.PlaybackEventReporter;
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
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Starts playback.
 */
public class StartPlayback extends AsyncResponseBasedTask {
    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;

    public StartPlayback(@Nonnull final EventBus eventBus, @Nonnull final ExceptionCallback exceptionCallback,
                         @Nonnull final PlaybackSessionResources playbackSessionResources,
                         @Nonnull final PlaybackSessionContext playbackSessionContext) {
        // The null checks below throw at construction, so later methods can use both fields
        // without testing them.
        super(eventBus, exceptionCallback);
        mPlaybackSessionResources = checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionContext = checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    @Override
    protected void execute() throws MediaException {
        final UserDownloadManager downloadManager = mPlaybackSessionResources.getDownloadManager();

        // The pause token is stored on the session context rather than in this task; when the
        // config flag is off, no token is set.
        if (mPlaybackSessionResources.getPlaybackConfig().shouldPauseDownloadWhileStreaming()) {
            final PauseToken token = downloadManager.pause(PauseCause.PLAYBACK_STARTED_PAUSE);
            mPlaybackSessionContext.setDownloadsPausedToken(token);
        }

        // Runs on every start, whatever the pause setting is.
        mPlaybackSessionResources.getDownloadService().restrictBackgroundDownloads(true);

        // A missing content session throws a NullPointerException named "session", but by then the
        // pause and the background restriction above have already been applied.
        final ContentSession session = checkNotNull(mPlaybackSessionContext.getContentSession(), "session");

        if (session.getContext().getSessionType() == ContentSessionType.PROGRESSIVE_PLAYBACK) {
            final UserDownload download = checkNotNull(mPlaybackSessionContext.getDownload(), "userDownload");

            // In any other state makeActive is skipped, but the streaming listener below is still
            // registered.
            final boolean shouldMakeActive = download.getState() == UserDownloadState.QUEUED
                    || download.getState() == UserDownloadState.QUEUEING
                    || download.getState() == UserDownloadState.DOWNLOADING
                    || download.getState() == UserDownloadState.PAUSED
                    || download.getState() == UserDownloadState.WAITING;

            if (shouldMakeActive) {
                downloadManager.makeActive(download, MakeActiveCause.PROGRESSIVE_PLAYBACK);
            }
            downloadManager.registerStreamingDownloadEventListener(download, session);
        }

        // Lifts any restriction to buffered-only content before the engine launches.
        session.setPlaybackRestrictedToBufferedContent(false);

        // Registered before launchPlayback, so a start event posted during the launch still
        // reaches onPlaybackStartEvent.
        mPlaybackSessionResources.getPlaybackEventTransport().registerEventBusHandler(this);

        // A null engine or null output settings throws a NullPointerException; the offline key id,
        // DRM scheme and renderer type are passed as they are, even when null.
        checkNotNull(mPlaybackSessionContext.getPlaybackEngine(), "videoPlaybackEngine")
                .launchPlayback(
                        checkNotNull(mPlaybackSessionContext.getOutputSettings(), "videoRenderingSettings"),
                        mPlaybackSessionContext.getOfflineKeyId(),
                        mPlaybackSessionContext.getDrmScheme(),
                        mPlaybackSessionContext.getRendererSchemeType(),
                        mPlaybackSessionContext.isDashSession()
                );
    }

    @Subscribe
    public void onPlaybackStartEvent(final PlaybackStartEvent playbackStartEvent) {
        // These values are read on the event-bus thread and captured by the runnable, which reads
        // nothing from this task's fields for its arguments.
        final ContentSession session = mPlaybackSessionContext.getContentSession();
        final VideoPresentationEventReporter eventReporter = mPlaybackSessionResources.getEventReporter();
        final PlaybackEventReporter playbackEventReporter = eventReporter.getPlaybackReporter();
        final String userWatchSessionId = eventReporter.getUserWatchSessionId();
        final RendererSchemeType rendererSchemeType = mPlaybackSessionContext.getRendererSchemeType();

        // Validation is done off the EventBus thread
        mPlaybackSessionResources.getExecutor().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        validatePlaybackRights(session, userWatchSessionId, playbackEventReporter,
                                rendererSchemeType);
                    }
                }
        );
    }

    @Override
    public void executeAbort() {
        // Only unregisters the handler; neither success nor failure is reported on abort.
        mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
    }

    /**
     * Request validation of content playback rights. This is run in the background, driven by the
     * {@link PlaybackStartEvent} from the event bus.
     *
     * @param session A non-null <code>ContentSession</code> that the rights should be validated for.
     * @param userWatchSessionId A non-null <code>String</code> that represents the userWatchSessionId that is reported for this play session.
     * @param eventReporter A non-null <code>PlaybackEventReporter</code>.
     * @param rendererSchemeType A nullable renderer scheme type.
     */
    void validatePlaybackRights(@Nonnull final ContentSession session, @Nonnull final String userWatchSessionId,
            @Nonnull final PlaybackEventReporter eventReporter, @Nullable final RendererSchemeType rendererSchemeType) {
        try {
            // If validate returns, the task succeeds; if it throws a MediaException, the task
            // fails. The finally clause unregisters in both cases, and also when an unchecked
            // exception escapes.
            mPlaybackSessionResources.getContentUrlPolicyManager().validate(session, userWatchSessionId,
                    eventReporter, rendererSchemeType);
            notifyTaskSuccess();
        } catch (final MediaException e) {
            DLog.exceptionf(e, "Caught exception asynchronously validating playback rights for content %s!",
                    mPlaybackSessionContext.getVideoSpec());
            notifyFailure(e);
        } finally {
            mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
        }
    }
}
