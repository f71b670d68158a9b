/*
 * Bridges content-layer events from an EventDispatcher onto the playback transport, translating or
 * forwarding fatal download errors, live restarts, close-player requests and fragment event
 * messages as they arrive. It also waits for both the session-starting context and the content
 * frame rate, which may come in either order, and posts one PlaybackMetadataAvailableEvent once
 * both are known. initialize registers this object with the dispatcher, adds the manifest-retry
 * adapter when config allows, and resets the session state. shutdown unregisters both handlers.
 */
package com.amazon.avod.playback.smoothstream;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentEventSessionStarting;
import com.amazon.avod.content.event.ContentFpsEvent;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.event.LiveStreamingRestartEvent;
import com.amazon.avod.content.smoothstream.EventMessage;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.urlvending.ClosePlayerEvent;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.PlaybackMetadataAvailableEvent;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.PlaybackCompletedEvent;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;

/**
 * An event bus <em>client</em> for SmoothStreaming that
 * listens to a Content {@link EventDispatcher} and posts any relevant events onto a Playback
 * {@link PlaybackEventTransport}.
 */
public class SmoothStreamingContentEventAdapter {
    // Basic components
    @Nonnull private final PlaybackEventTransport mEventTransport;
    /**
     * Read in initialize to decide whether the manifest-retry adapter also subscribes to content
     * events.
     */
    @Nonnull private final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig;
    /**
     * Built in the constructor around the same playback transport, so its events reach the same
     * listeners as this adapter's.
     */
    @Nonnull private final ManifestRetryContentEventAdapter mManifestRetryContentEventAdapter;

    // Session State
    private EventDispatcher mContentEventDispatcher;
    /**
     * Null until the session-starting event; trySendMetadataEvent treats null as not yet received.
     */
    private ContentSessionContext mContext;
    /**
     * Boxed so that null can mean no frame-rate event has arrived yet.
     */
    private Double mContentFps;
    /**
     * Ensures the metadata event is posted at most once per initialize.
     */
    private boolean mHasPostedMetadataEvent;

    public SmoothStreamingContentEventAdapter(@Nonnull final PlaybackEventTransport playbackEventTransport) {
        // Uses the shared config instance; the package-private constructor accepts another config.
        this(playbackEventTransport, SmoothStreamingPlaybackConfig.INSTANCE);
    }

    SmoothStreamingContentEventAdapter(@Nonnull final PlaybackEventTransport playbackEventTransport,
                                       @Nonnull final SmoothStreamingPlaybackConfig playbackConfig) {
        mEventTransport = checkNotNull(playbackEventTransport, "eventTransport");
        mSmoothStreamingPlaybackConfig = checkNotNull(playbackConfig, "playbackConfig");
        mManifestRetryContentEventAdapter = new ManifestRetryContentEventAdapter(playbackEventTransport);
    }

    public void initialize(@Nonnull final EventDispatcher contentEventDispatcher) {
        mContentEventDispatcher = contentEventDispatcher;

        mContentEventDispatcher.registerEventBusHandler(this);
        if(mSmoothStreamingPlaybackConfig.isPlayerRestartForManifestDownloadFailureAllowed()) {
            mContentEventDispatcher.registerEventBusHandler(mManifestRetryContentEventAdapter);
        }

        // Resets the session state so that a reused adapter does not carry a previous session's
        // context, frame rate or posted flag into the next session.
        mContext = null;
        mContentFps = null;
        mHasPostedMetadataEvent = false;
    }

    public void shutdown() {
        // Calling shutdown before initialize does nothing, since no dispatcher has been stored
        // yet.
        if (mContentEventDispatcher != null) {
            mContentEventDispatcher.unregisterEventBusHandler(this);
            mContentEventDispatcher.unregisterEventBusHandler(mManifestRetryContentEventAdapter);
        }
    }

    @Subscribe
    public void handleContentEventSessionStarting(@Nonnull final ContentEventSessionStarting event) {
        mContext = event.getContext();
        // Example: if the frame rate arrives first, that call returns early because the context is
        // null, and this call then posts the metadata.
        trySendMetadataEvent();
    }

    @Subscribe
    public void handleContentFpsEvent(@Nonnull final ContentFpsEvent event) {
        mContentFps = event.getFramesPerSecond();
        trySendMetadataEvent();
    }

    @Subscribe
    public void handleFatalContentDownloadError(final FatalContentEventError error) {
        // Stamped with the current time; the status code and consumption id come from the content
        // error.
        final FatalPlaybackErrorEvent playbackEvent = new FatalPlaybackErrorEvent(TimeSpan.now(),
                error.getException(),
                null,
                error.getException().getStatusCode(),
                error.getConsumptionId());

        mEventTransport.postEvent(playbackEvent);
    }

    @Subscribe
    public void handleLiveStreamRestartEvent(@Nonnull final LiveStreamingRestartEvent event) {
        checkNotNull(event, "event");

        final PlaybackRestartEvent playbackEvent;
        // Only the two restart types are handled; any other type throws IllegalArgumentException
        // and nothing is posted.
        switch (event.getType()) {
            // live origin failover
            case LiveStreamingRestartEvent.TYPE_ORIGIN_SWITCH:
                playbackEvent = PlaybackRestartEvent.newLiveOriginFailoverEvent(
                        event.getContentUrlSetId(),
                        event.getAudioVideoUrls(),
                        event.getRestartTimeMillis(),
                        event.shouldOverridePreviousRestart(),
                        event.getContentSessionUUID());

                break;
            // live key rotation
            case LiveStreamingRestartEvent.TYPE_KEY_ROTATION:
                playbackEvent =
                        PlaybackRestartEvent.newLiveKeyRotationEvent(event.getRestartTimeMillis());
                break;
            default:
                throw new IllegalArgumentException(String.format("Invalid event type: %d", event.getType()));
        }
        mEventTransport.postEvent(playbackEvent);
    }

    @Subscribe
    public void handleClosePlayerEvent(@Nonnull final ClosePlayerEvent closePlayerEvent) {
        checkNotNull(closePlayerEvent, "closePlayerEvent");
        // TODO: Use the current playback head instead of TimeSpan.ZERO.
        mEventTransport.postEvent(new PlaybackCompletedEvent(TimeSpan.ZERO,
                true,
                null));
    }

    @Subscribe
    public void handleFragmentEventMessageEvent(@Nonnull final EventMessage event) {
        // The content event message is posted to the playback side unchanged.
        mEventTransport.postEvent(checkNotNull(event, "event"));
    }

    private void trySendMetadataEvent() {
        if (mHasPostedMetadataEvent) {
            return;
        }

        if (mContext == null || mContentFps == null) {
            return;
        }

        // Reads the sorted quality levels of the manifest's video stream at that stream's current
        // consumption head.
        final QualityLevel[] qualityLevels = mContext.getManifest()
                .getVideoStream()
                .getSortedQualityLevels(mContext.getState()
                        .getConsumptionHead(mContext.getManifest().getVideoStream().getIndex()));
        final VideoQualityLevel[] videoQualityLevels = new VideoQualityLevel[qualityLevels.length];
        // Copies each level with a cast to VideoQualityLevel, which throws ClassCastException if
        // the video stream holds any other level type.
        for (int i = 0; i < qualityLevels.length; i++) {
            videoQualityLevels[i] = (VideoQualityLevel) qualityLevels[i];
        }

        mEventTransport.postEvent(
                new PlaybackMetadataAvailableEvent(mContext.getAvailableResolutions(),
                        mContentFps,
                        videoQualityLevels));
        // Set only after posting, so later session or frame-rate events return early instead of
        // posting again.
        mHasPostedMetadataEvent = true;
    }
}
