/*
 * Collects the content session, playback reporter, identity, event transport, URLs, video spec,
 * executor and engine, failing with NullPointerException if any is missing. It then registers
 * itself with the event transport. For a live stream whose first content URL's ads tracking
 * endpoint is enabled in AVODServiceConfig, it initializes the health-service controller on the
 * executor. Once registered, the @Subscribe method copies each PlaybackPerformanceEvent's report
 * onto a streaming content session. executeAbort reverses execute by shutting the controller down
 * and unregistering the handler.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.service.AVODServiceConfig;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.playback.PlaybackPerformanceEvent;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * LaunchPlaybackHealthService registers and starts playbackHealthServiceController.
 */
public class LaunchPlaybackHealthService extends AsyncResponseBasedTask {
    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;
    private final AVODServiceConfig mAVODServiceConfig;

    public LaunchPlaybackHealthService(@Nonnull final PlaybackSession playbackSession,
                                       @Nonnull final EventBus eventBus,
                                       @Nonnull ExceptionCallback exceptionCallback) {
        this(playbackSession,
                eventBus,
                AVODServiceConfig.getInstance(),
                exceptionCallback);
    }

    /**
     * playbackSession is dereferenced without a check, and the config is stored without one.
     */
    LaunchPlaybackHealthService(@Nonnull final PlaybackSession playbackSession,
                                @Nonnull final EventBus eventBus,
                                @Nonnull AVODServiceConfig AVODServiceConfig,
                                @Nonnull ExceptionCallback exceptionCallback) {
        super(eventBus, exceptionCallback);
        this.mPlaybackSessionResources = playbackSession.getResources();
        this.mPlaybackSessionContext = playbackSession.getContext();
        this.mAVODServiceConfig = AVODServiceConfig;
    }

    @Override
    public void execute() throws MediaException {
        // All dependencies are checked before registration, so a missing piece fails before any
        // handler is registered or work is queued.
        final ContentSession mediaSession = checkNotNull(mPlaybackSessionContext.getContentSession(), "session");
        final PlaybackEventReporter playbackEventReporter = checkNotNull(
                checkNotNull(mPlaybackSessionResources.getEventReporter(), "videoPresentationEventReporter")
                        .getPlaybackReporter(), "playbackEventReporter");
        final AndroidIdentity identity = checkNotNull(mPlaybackSessionResources.getIdentity(), "identity");
        final PlaybackEventTransport playbackEventTransport = checkNotNull(
                mPlaybackSessionResources.getPlaybackEventTransport(), "playbackEventTransport");
        final ContentSessionContext sessionContext = checkNotNull(mediaSession.getContext(), "sessionContext");
        final AudioVideoUrls audioVideoUrls = checkNotNull(sessionContext.getAudioVideoUrls(), "audioVideoUrls");
        final VideoSpecification videoSpecification = checkNotNull(sessionContext.getSpecification(), "videoSpecification");

        final ExecutorService executorService = checkNotNull(mPlaybackSessionResources.getExecutor(), "executorService");
        final VideoPlaybackEngine playbackEngine = checkNotNull(mPlaybackSessionContext.getPlaybackEngine(), "videoPlaybackEngine");

        // Register this task for PlaybackPerformanceEvent
        playbackEventTransport.registerEventBusHandler(LaunchPlaybackHealthService.this);

        // isLiveStream is tested first, so the URL list is only indexed for live streams. For
        // those, an empty list throws IndexOutOfBoundsException.
        if (videoSpecification.isLiveStream() && mAVODServiceConfig.getIsPlaybackHealthServiceEnabled(audioVideoUrls.getContentUrls().get(0).getAdsTrackingEndpoint())) {
            // initialize runs asynchronously, and execute returns without waiting for it. An
            // exception thrown inside run does not reach execute's caller.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    mPlaybackSessionResources.getPlaybackHealthServiceController().initialize(
                            mediaSession, identity, playbackEventTransport, playbackEventReporter, audioVideoUrls, videoSpecification, playbackEngine);
                }
            });
        }
    }

    @Subscribe
    public void onPlaybackPerformanceEvent(PlaybackPerformanceEvent playbackPerformanceEvent) {
        final ContentSession mediaSession = mPlaybackSessionContext.getContentSession();
        // Throws IllegalStateException if the content session is gone when an event arrives.
        checkState(mediaSession != null);
        // The report is stored only when the session has a context and that context's type is
        // STREAMING.
        if (mediaSession.getContext() != null && mediaSession.getContext().getSessionType() == ContentSessionType.STREAMING) {
            mediaSession.setPlaybackPerformanceReport(playbackPerformanceEvent.getPlaybackPerformanceReport());
        }
    }

    @Override
    public void executeAbort() {
        // shut down the Health Service controller and unregister this task from performance events
        mPlaybackSessionResources.getPlaybackHealthServiceController().shutdown();
        mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
    }
}
