/*
 * Creates and starts the video playback engine, finishing asynchronously. Execute builds the
 * engine from the renderer and DRM schemes already in the context, stores it there, initializes it
 * with the spec's audio format, registers this task on the playback event transport and calls
 * prepareContent. Completion arrives later as a PlaybackLoadedEvent: the handler notifies the
 * context, restricts the content session to buffered content, unregisters and reports success.
 * mIsStateActive, guarded by mStateMutex, makes the handler and executeAbort one-shot and mutually
 * exclusive. After execute, only the first of them to run acts, unless the flag is reset through
 * setIsStateActive.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.event.playback.PlaybackLoadedEvent;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;

/**
 * A task which establishes a primary connection to the media player, initializes playback,
 * and prepares content.
 */
public class PreparePlayerEngine extends AsyncResponseBasedTask {
    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;
    private final ManifestCapturerInterface mManifestCapturer;
    /**
     * True only between execute and the first loaded event or abort; every read and write happens
     * under mStateMutex.
     */
    private Boolean mIsStateActive = false;
    private final Object mStateMutex = new Object();


    /**
     * @param eventBus - event bus for internal state change notifications.
     * @param exceptionCallback - adapter for reporting errors.
     * @param playbackSessionResources - resources for playback.
     * @param playbackSessionContext - data for playback.
     * @param manifestCapturer - object for tracking the manifest being rendered by the session.
     */
    public PreparePlayerEngine(@Nonnull final EventBus eventBus,
                               @Nonnull final ExceptionCallback exceptionCallback,
                               @Nonnull final PlaybackSessionResources playbackSessionResources,
                               @Nonnull final PlaybackSessionContext playbackSessionContext,
                               @Nonnull final ManifestCapturerInterface manifestCapturer) {
        super(eventBus, exceptionCallback);
        this.mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        this.mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        this.mManifestCapturer = Preconditions.checkNotNull(manifestCapturer, "manifestCapturer");
    }

    @Override
    protected void execute() throws MediaException {
        // The whole setup holds the mutex. A loaded event on another thread therefore waits until
        // setup finishes, and then sees the active flag set.
        synchronized (this.mStateMutex) {
            // Set before any setup, so an abort that arrives after this point unregisters the
            // handler.
            this.mIsStateActive = true;

            final VideoPlaybackEngine videoPlaybackEngine =
                    this.mPlaybackSessionResources.getVideoPlaybackEngineFactory().createVideoPlaybackEngine(
                            this.mPlaybackSessionContext.getRendererSchemeType(), this.mPlaybackSessionContext.getDrmScheme(),
                            this.mPlaybackSessionResources.getMediaEventReportersMain().getPlaybackReporter(),
                            this.mPlaybackSessionResources.getMediaEventReportersMain().getAloysiusInteractionReporter(),
                            this.mManifestCapturer);

            // The spec and content session are checked after the engine is created but before it
            // is stored in the context.
            final VideoSpecification videoSpec = Preconditions.checkNotNull(this.mPlaybackSessionContext.getVideoSpec(), "videoSpecification");
            final ContentSession contentSession = Preconditions.checkNotNull(this.mPlaybackSessionContext.getContentSession(), "contentSession");

            // The engine is stored in the context before it is initialized, so it is visible there
            // even if initialization throws.
            this.mPlaybackSessionContext.setPlaybackEngine(videoPlaybackEngine);

            // Initialization must precede prepareContent; only the spec's audio format is passed
            // here.
            videoPlaybackEngine.initialize(videoSpec.getAudioFormat());

            videoPlaybackEngine.setSubtitlesEngine(this.mPlaybackSessionResources.getSubtitlesEngine());
            videoPlaybackEngine.setLifecycleProfiler(this.mPlaybackSessionResources.getLifecycleProfiler());

            //Wait for the player to signal its ready
            this.mPlaybackSessionResources.getPlaybackEventTransport().registerEventBusHandler(this);

            //Kick off the content pipeline
            videoPlaybackEngine.prepareContent(videoSpec, contentSession);
        }
    }

    @Subscribe
    public void onPreparedEvent(final PlaybackLoadedEvent playbackLoadedEvent) {
        synchronized (this.mStateMutex) {
            // Drops events that arrive before execute, after an abort, or after a first success.
            if (this.mIsStateActive) {
                this.mIsStateActive = false;
                this.mPlaybackSessionContext.notifyPrimaryPlayerPrepared();
                final ContentSession session = this.mPlaybackSessionContext.getContentSession();
                // Throws IllegalStateException if the content session was cleared while the engine
                // was preparing.
                Preconditions.checkState(session != null);
                session.setPlaybackRestrictedToBufferedContent(true);
                // Unregistered before success is reported, so no further loaded events reach this
                // task.
                this.mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
                notifyTaskSuccess();
            }
        }
    }

    @Override
    public void executeAbort() {
        synchronized (this.mStateMutex) {
            if (this.mIsStateActive) {
                this.mIsStateActive = false;
                this.mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
            }
        }
    }

    /**
     * Package-private test hook; it takes the same mutex as the event paths.
     */
    void setIsStateActive(final boolean isStateActive) {
        synchronized (this.mStateMutex) {
            this.mIsStateActive = isStateActive;
        }
    }

    boolean getIsStateActive() {
        synchronized (this.mStateMutex) {
            return this.mIsStateActive;
        }
    }
}
