/*
 * Releases a playback session's resources in a fixed order, and behaves differently for restart
 * and for full teardown. On a RESTART trigger it first posts a RestartBeginEvent describing the
 * current audio selection, keeps the data collector and event transport alive, ends the content
 * session without the teardown flag, and then fires TEARDOWN_COMPLETE itself. The playback engine
 * is closed before the content session ends, and the DRM session for the scheme recorded during
 * preparation is shut down after both. Only a TEARDOWN trigger shuts down the event transport and
 * tells the live cache that live playback ended.
 */
package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.RestartBeginEvent;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import javax.annotation.Nonnull;

/**
 * Release playback resources and set them up to be reused if needed.
 */
@Deprecated
class TeardownState extends PlayerLifecycleState {

    public TeardownState(@Nonnull final PlayerLifecycleStateMachine parentStateMachine,
                         @Nonnull final PlaybackSessionResources playbackSessionResources,
                         @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(parentStateMachine, Type.TEARDOWN, playbackSessionResources, playbackSessionContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doEnter(@Nonnull final Trigger<Triggers.Type> trigger) {
        // The trigger's type decides every branch below, so it must be present.
        Preconditions.checkNotNull(trigger, "exit() must be called with a valid trigger.");
        DLog.logf("Closing playback session.");
        // Times the whole close, which is logged at the end.
        Stopwatch stopwatch = Stopwatch.createStarted(Tickers.androidTicker());

        if (trigger.getType() == Triggers.Type.RESTART) {
            final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
            // A RESTART-typed trigger is assumed to be a Triggers.Restart; another class here
            // throws ClassCastException.
            final Triggers.Restart restartTrigger = (Triggers.Restart)trigger;
            // When the session is restarting, no stream selections are read, so the event gets
            // placeholder strings and a zero bitrate.
            if (contentSession.isRestarting()) {
                // Events are entirely unknown since the content session was never initialized.
                mPlaybackSessionResources.getPlaybackEventTransport().postEvent(
                        new RestartBeginEvent(
                                mPlaybackSessionContext.getVideoSpec(),
                                restartTrigger.newSpec,
                                "unknown",
                                "unknown",
                                0,
                                "unknown",
                                restartTrigger.mCause));
            } else {
                final StreamSelections streamSelections = contentSession.getContext().getStreamSelections();
                final StreamIndex audioStreamIndex = streamSelections.getAudioStream();
                // An audio stream with no language reports "unknown".
                final String language = MoreObjects.firstNonNull(audioStreamIndex.getLanguage(), "unknown");

                mPlaybackSessionResources.getPlaybackEventTransport().postEvent(
                        new RestartBeginEvent(
                                mPlaybackSessionContext.getVideoSpec(),
                                restartTrigger.newSpec,
                                language,
                                audioStreamIndex.getFourCC(),
                                streamSelections.getStartAudioQualityLevel().getBitrate(),
                                streamSelections.getSelectionParams(),
                                restartTrigger.mCause));
            }
        }

        // On restart the data collector is kept; every other trigger shuts it down.
        if (trigger.getType() != Triggers.Type.RESTART) {
            mPlaybackSessionResources.getDataCollector().shutdown();
        }

        mPlaybackSessionResources.getContentEventAdapter().shutdown();

        if (mPlaybackSessionContext.getPlaybackEngine() != null) {
            // Only a TearDown trigger can ask to keep reusable components; all others close with
            // false.
            boolean retainReusableComponents = false;
            if (trigger instanceof Triggers.TearDown) {
                final Triggers.TearDown shutdownTrigger = (Triggers.TearDown)trigger;
                retainReusableComponents = shutdownTrigger.shouldRetainReusableComponents();
            }
            mPlaybackSessionContext.getPlaybackEngine().close(retainReusableComponents,
                    mPlaybackSessionContext.getVideoSpec().isLiveStream());
        }

        final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
        if (contentSession != null) {
            // Passes true for every trigger except RESTART, so a restart ends the session without
            // a full teardown.
            boolean isTeardown = (trigger.getType() != Triggers.Type.RESTART);
            contentSession.end(isTeardown);
        }

        // We only want to shutdown the DRM session belonging to the currently active DRM scheme
        if (mPlaybackSessionContext.getDrmScheme() != null
                && mPlaybackSessionContext.getRendererSchemeType() != null) {
            // The DRM scheme and renderer type are both set during preparation after the content
            // session is created; if preparation stopped before that, no DRM session is shut down
            // here.
            mPlaybackSessionResources.getDrmSystem().shutdownDrmSession(
                    mPlaybackSessionContext.getDrmScheme(),
                    mPlaybackSessionContext.getRendererSchemeType());
        }

        mPlaybackSessionResources.getEventReporter().releaseAll();

        // Always remove our download pause token if we have one.
        final PauseToken token = mPlaybackSessionContext.getDownloadsPausedToken();
        // A token exists only when downloads were paused for this playback; resuming it lifts that
        // pause.
        if (token != null) {
            mPlaybackSessionResources.getDownloadManager().resume(token);
        }

        // Reset BackgroundDownload restriction.
        mPlaybackSessionResources.getDownloadService().restrictBackgroundDownloads(false);

        // RESTART and other trigger types keep the transport running.
        if (trigger.getType() == Triggers.Type.TEARDOWN) {
            // Clean up the PlaybackEventTransport.
            mPlaybackSessionResources.getPlaybackEventTransport().shutdown();
            if (mPlaybackSessionContext.getVideoSpec().isLiveStream()) {
                // Pairs with the live cache's notifyPlaybackPrepared call made while preparing a
                // live title.
                mPlaybackSessionResources.getCacheManager().getLiveCache().notifyPlaybackTerminated();
            }
        }

        DLog.logf("Closed playback session in %s.", new TimeSpan(stopwatch.stop()));

        // On restart, move straight on to teardown complete.
        if (trigger.getType() == Triggers.Type.RESTART) {
            // A restart moves on at once instead of waiting for a separate completion trigger.
            doTrigger(Triggers.TEARDOWN_COMPLETE_TRIGGER);
        }
    }
}
