/*
 * Turns session events, which it receives by registering itself on the event transport's bus in
 * the constructor, into calls on the listener proxy and the owning player. One flag,
 * mForwardPlaybackEvents, is shared by the handlers: a RestartBeginEvent clears it and records the
 * restart cause, and most handlers then drop their events. The next PlaybackStartEvent ends the
 * restart as a success, or a FatalPlaybackErrorEvent ends it as a failure, and onRestartEnd sends
 * the end notice that matches the recorded cause. Seek, buffer-status and buffer events turn
 * changes in cached-region state into buffer start and end pairs, while error events lead to owner
 * termination or buffering-error handling.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.amazon.avod.playback.HighFrameRatePlayerPerformanceEvaluator;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.config.DeviceRebootErrorConfig;
import com.amazon.avod.playback.config.EventAdapterConfig;
import com.amazon.avod.playback.event.AudioQualityChangeEvent;
import com.amazon.avod.playback.event.LiveTimeWindowRestrictedEvent;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.playback.event.PlaybackMetadataAvailableEvent;
import com.amazon.avod.playback.event.VideoQualityChangeEvent;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.BufferStatusEvent;
import com.amazon.avod.playback.event.playback.BufferStopEvent;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.InitialLoadingEvent;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.event.playback.PlaybackCompletedEvent;
import com.amazon.avod.playback.event.playback.PlaybackLoadedEvent;
import com.amazon.avod.playback.event.playback.PlaybackNeedsTerminationEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.PlaybackStopEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.SeekEndEvent;
import com.amazon.avod.playback.event.playback.SeekStartEvent;
import com.amazon.avod.playback.event.playback.SeekUpdateEvent;
import com.amazon.avod.playback.event.playback.StatusEvent;
import com.amazon.avod.playback.event.playback.TimeDataChangeEvent;
import com.amazon.avod.playback.smoothstream.RestartBeginEvent;
import com.amazon.avod.playback.smoothstream.RestartEndEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains all the logic necessary to adapt events from the {@link PlaybackSession} to the
 * player that owns it ({@link AmazonVideoPlayer} or the PLSM-based SmoothStreamingVideoPlayer).
 */
public class EventAdapter {
    /**
     * The player that the adapter reports back to.
     */
    public interface Owner {
        /**
         * Read when a restart begins or ends, to stamp the event context; onRestartEnd passes it
         * to TimeSpan.fromMilliseconds, so the value is in milliseconds.
         */
        long getCurrentPosition();
        void terminate(boolean playbackComplete, @Nullable MediaException mediaException);
        void restart(@Nonnull PlaybackRestartEvent playbackRestartEvent);
        void onRestartBegin();
        void onRestartEnd(boolean succeeded);
        void onSeekEnd();
        void onPrepared();
        void notifyStartedHelper();
        void notifyErrorHelper(MediaErrorCode errorCode);
        void notifyCompletedHelper();
        void onContentBufferingError(@Nonnull MediaException initialException, @Nonnull MediaInternalErrorCode errorCode);
    }


    private final BaseDrmSystem mDrmSystem;
    private final PlaybackListenerProxy mListenerProxy;
    private final PlaybackEventTransport mPlaybackEventTransport;
    private final Owner mOwner;
    private final HighFrameRatePlayerPerformanceEvaluator mHighFrameRatePlayerPerformanceEvaluator;
    private final EventAdapterConfig mConfig;
    /**
     * True from construction. It is false from a RestartBeginEvent until the next
     * PlaybackStartEvent. While false, start, stop, loading, buffer, quality, completion and
     * time-window events are dropped. Pause, resume, seek, status, time-data, prepared and
     * restart-request events are forwarded whatever its value.
     */
    private boolean mForwardPlaybackEvents;
    private final DeviceRebootErrorConfig mDeviceRebootErrorConfig;
    /**
     * Cause of the latest restart, set in handleRestartBeginEvent and read by onRestartEnd to
     * choose the matching end notice; it stays null until the first RestartBeginEvent.
     */
    private PlaybackRestartEvent mPlaybackRestartEvent;

    public EventAdapter(final BaseDrmSystem drmSystem,
                 final PlaybackListenerProxy listenerProxy,
                 final PlaybackEventTransport eventTransport,
                 final Owner owner,
                 final DeviceRebootErrorConfig deviceRebootErrorConfig,
                 @Nonnull final HighFrameRatePlayerPerformanceEvaluator highFrameRatePlayerPerformanceEvaluator,
                 @Nonnull final EventAdapterConfig config) {
        mDrmSystem = drmSystem;
        mListenerProxy = listenerProxy;
        mPlaybackEventTransport = eventTransport;
        // Registration makes the @Subscribe methods of this instance reachable from the
        // transport's bus, and the same transport is later used to post RestartEndEvent and
        // synthetic stop and seek events back onto it.
        mPlaybackEventTransport.registerEventBusHandler(this);
        mOwner = owner;
        mDeviceRebootErrorConfig = deviceRebootErrorConfig;
        mHighFrameRatePlayerPerformanceEvaluator = Preconditions.checkNotNull(highFrameRatePlayerPerformanceEvaluator, "highFrameRatePlayerPerformanceEvaluator");
        mForwardPlaybackEvents = true;
        mConfig = Preconditions.checkNotNull(config, "eventAdapterConfig");
    }

    @Subscribe
    public void handleRestartBeginEvent(final RestartBeginEvent event) {
        DLog.logf("Event adapter received RestartBeginEvent of type " + event.getCause().getTypeString());
        // The flag is cleared before the owner is told, so the session's ordinary start and buffer
        // events during the restart are kept from listeners, which see only the restart-specific
        // buffer span opened below.
        mForwardPlaybackEvents = false;
        mOwner.onRestartBegin();
        mPlaybackRestartEvent = event.getCause();
        // Picks the begin notice for the cause, and onRestartEnd has the matching end case. Causes
        // with no case here, including both audio-adaptation types, send nothing at begin,
        // although onRestartEnd does post events for the adaptation types.
        switch (mPlaybackRestartEvent.getType()) {
            case PlaybackRestartEvent.TYPE_LIVE_ORIGIN_FAILOVER:
            case PlaybackRestartEvent.TYPE_LIVE_HEALTH_SERVICE_RESTART:
                mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.LIVE_ORIGIN_FAILOVER,
                                                    new PlaybackEventContext(mOwner.getCurrentPosition()),
                                                    null);
                break;
            case PlaybackRestartEvent.TYPE_LIVE_KEY_ROTATION:
                mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.LIVE_KEY_ROTATION,
                                                    new PlaybackEventContext(mOwner.getCurrentPosition()),
                                                    null);
                break;
            case PlaybackRestartEvent.TYPE_AUDIO_TRACK_CHANGE:
            case PlaybackRestartEvent.TYPE_AUDIO_TRACK_AND_AUDIO_FORMAT_CHANGE:
                // Only the first track id of each specification is reported, and an empty list
                // becomes absent; for example old [] and new ["a","b"] give absent and "a".
                final List<String> oldAudioTrackIds = event.getOldSpec().getAudioTrackIds();
                final List<String> newAudioTrackIds = event.getNewSpec().getAudioTrackIds();
                final Optional<String> oldTrackId =
                        oldAudioTrackIds.size() == 0 ? Optional.<String>absent() : Optional.of(oldAudioTrackIds.get(0));
                final Optional<String> newTrackId =
                        newAudioTrackIds.size() == 0 ? Optional.<String>absent() : Optional.of(newAudioTrackIds.get(0));
                mListenerProxy.onAudioTrackChangeStarted(oldTrackId, newTrackId);
                break;
            default:
        }
    }

    @Subscribe
    public void handleStatusEvent(@Nonnull final StatusEvent statusEvent) {
        Preconditions.checkNotNull(statusEvent, "StatusEvent");
        // Renderer performance data is passed with the event's own timestamp so the evaluator can
        // place each sample in time.
        mHighFrameRatePlayerPerformanceEvaluator.processPerformanceData(statusEvent.getEventTimeStamp(), statusEvent.getRendererPerformanceData());
        // TimeUnit.convert truncates toward zero, so 1,999,999 ns of last-rendered time becomes 1
        // ms.
        mListenerProxy.onTimeDataChange(TimeUnit.MILLISECONDS.convert(statusEvent.getLastRenderedTimestampInNanoseconds(), TimeUnit.NANOSECONDS));
    }

    @Subscribe
    public void handleTimeDataChangeEvent(@Nonnull final TimeDataChangeEvent timeDataChangeEvent) {
        Preconditions.checkNotNull(timeDataChangeEvent, "timeDataChangeEvent");
        // Unlike the status path, the position is handed over as the event supplies it, with no
        // unit conversion.
        mListenerProxy.onTimeDataChange(timeDataChangeEvent.getPlaybackCurrentPosition());
    }

    @Subscribe
    public void handleInitialLoadingEvent(final InitialLoadingEvent initialLoadingEvent) {
        if (mForwardPlaybackEvents) {
            // Opens the INITIAL_LOADING buffer span that handlePlaybackStartEvent closes.
            mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.INITIAL_LOADING, getEventContext(initialLoadingEvent), null);
        }
    }

    @Subscribe
    public void handlePlaybackStartEvent(final PlaybackStartEvent playbackStartEvent) {
        // On a normal start the INITIAL_LOADING span is closed first, then onStart, the HDR state
        // and the owner follow. During a restart none of these are sent; the start instead marks
        // the restart as succeeded.
        if (mForwardPlaybackEvents) {
            final PlaybackEventContext playbackEventContext = getEventContext(playbackStartEvent);
            mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.INITIAL_LOADING, playbackEventContext);
            mListenerProxy.onStart(playbackEventContext);
            mListenerProxy.onDynamicRangeChange(playbackStartEvent.isHdr());
            mOwner.notifyStartedHelper();
        }

        if (!mForwardPlaybackEvents) {
            onRestartEnd(true);
        }

        // Restored only after onRestartEnd has run, so forwarding resumes once the restart is
        // fully closed.
        mForwardPlaybackEvents = true;
    }

    /**
     * Tells the owner, posts RestartEndEvent on the transport, then sends the end notice for the
     * cause recorded at begin. The two audio-adaptation types post synthetic BufferStopEvent or
     * SeekEndEvent onto the transport instead of calling the proxy, so those pass through this
     * class's own handlers.
     */
    private void onRestartEnd(final boolean success) {
        mOwner.onRestartEnd(success);
        mPlaybackEventTransport.postEvent(new RestartEndEvent(success));
        switch (mPlaybackRestartEvent.getType()) {
            case PlaybackRestartEvent.TYPE_LIVE_ORIGIN_FAILOVER:
            case PlaybackRestartEvent.TYPE_LIVE_HEALTH_SERVICE_RESTART:
                mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.LIVE_ORIGIN_FAILOVER,
                                                  new PlaybackEventContext(mOwner.getCurrentPosition()));
                break;
            case PlaybackRestartEvent.TYPE_LIVE_KEY_ROTATION:
                mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.LIVE_KEY_ROTATION,
                                                  new PlaybackEventContext(mOwner.getCurrentPosition()));
                break;
            case PlaybackRestartEvent.TYPE_AUDIO_ADAPTATION_RESTART_BUFFER:
                mPlaybackEventTransport.postEvent(new BufferStopEvent(TimeSpan.fromMilliseconds(mOwner.getCurrentPosition()), false));
                break;
            case PlaybackRestartEvent.TYPE_AUDIO_ADAPTATION_RESTART_SEEK:
                // The seek is reported as aimed at the position before the restart and reached at
                // the current position; a restart from 120000 ms that resumes at 120480 ms posts
                // SeekEndEvent(120000, 120480, false).
                final TimeSpan seekAimTime = TimeSpan.fromMilliseconds(mPlaybackRestartEvent.getTimeBeforeRestartMillis());
                mPlaybackEventTransport.postEvent(
                        new SeekEndEvent(seekAimTime, TimeSpan.fromMilliseconds(mOwner.getCurrentPosition()),
                                false));
                break;
            case PlaybackRestartEvent.TYPE_AUDIO_TRACK_CHANGE:
            case PlaybackRestartEvent.TYPE_AUDIO_TRACK_AND_AUDIO_FORMAT_CHANGE:
                // Audio track changes are the only causes whose end notice carries the success
                // flag, turned into SUCCESS or FAILURE.
                mListenerProxy.onAudioTrackChangeCompleted(
                        success ? AudioTrackChangeListener.Status.SUCCESS : AudioTrackChangeListener.Status.FAILURE);
                break;
            default:
        }
    }

    @Subscribe
    public void handlePlaybackStopEvent(final PlaybackStopEvent playbackStopEvent) {
        if (mForwardPlaybackEvents) {
            mListenerProxy.onStop(getEventContext(playbackStopEvent));
        }
    }

    @Subscribe
    public void handleSeekStartEvent(final SeekStartEvent seekStart) {
        final PlaybackEventContext playbackEventContext = getEventContext(seekStart);

        // A seek into already-cached media opens no SEEK buffer span, but onSeekStart is always
        // sent, even during a restart.
        if (!seekStart.isInCachedRegion()) {
            mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.SEEK, playbackEventContext, null);
        }

        mListenerProxy.onSeekStart(seekStart.getTargetTime(), playbackEventContext);
    }

    @Subscribe
    public void handleSeekUpdateEvent(final SeekUpdateEvent seekUpdateEvent) {
        final PlaybackEventContext playbackEventContext = getEventContext(seekUpdateEvent);

        // Leaving the cache mid-seek opens a SEEK span and entering it closes one; with no change
        // nothing is sent. Together with start and end, this keeps each SEEK span open only while
        // the target lies outside the cache.
        if (seekUpdateEvent.wasInCachedRegion() && !seekUpdateEvent.isNowInCachedRegion()) {
            mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.SEEK, playbackEventContext, null);
        } else if (!seekUpdateEvent.wasInCachedRegion() && seekUpdateEvent.isNowInCachedRegion()) {
            mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.SEEK, playbackEventContext);
        }
    }

    @Subscribe
    public void handleSeekEndEvent(final SeekEndEvent seekEndEvent) {
        // The owner hears of the seek end before listeners. The SEEK span is closed only when the
        // target is outside the cache, which mirrors the check in handleSeekStartEvent.
        mOwner.onSeekEnd();
        final PlaybackEventContext playbackEventContext = getEventContext(seekEndEvent);
        if (!seekEndEvent.isInCachedRegion()) {
            mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.SEEK, playbackEventContext);
        }

        mListenerProxy.onSeekEnd(playbackEventContext);
    }

    @Subscribe
    public void handlePauseEvent(final PauseEvent pauseEvent) {
        mListenerProxy.onPause(getEventContext(pauseEvent));
    }

    @Subscribe
    public void handleResumeEvent(final ResumeEvent resumeEvent) {
        mListenerProxy.onResume(getEventContext(resumeEvent));
    }

    @Subscribe
    public void handleBufferStartEvent(final BufferStartEvent bufferStartEvent) {
        // Buffering that stays within the cached region opens no UNEXPECTED span.
        if (mForwardPlaybackEvents && !bufferStartEvent.isInCachedRegion()) {
            mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.UNEXPECTED, getEventContext(bufferStartEvent),
                                                bufferStartEvent.getBufferingAnalysis());
        }
    }

    @Subscribe
    public void handleBufferStopEvent(final BufferStopEvent bufferStopEvent) {
        if (mForwardPlaybackEvents && !bufferStopEvent.isInCachedRegion()) {
            mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.UNEXPECTED, getEventContext(bufferStopEvent));
        }
    }

    @Subscribe
    public void handleBufferStatusEvent(final BufferStatusEvent bufferStatusEvent) {
        // Progress is sent on every status event while forwarding; moves into and out of the cache
        // close or open an UNEXPECTED span, like the seek-update logic.
        if (mForwardPlaybackEvents) {
            mListenerProxy.onBufferProgress(bufferStatusEvent.getProgressPercent());
            if (!bufferStatusEvent.wasInCachedRegion() && bufferStatusEvent.isNowInCachedRegion()) {
                mListenerProxy.sendBufferEndEvent(PlaybackBufferEventType.UNEXPECTED, getEventContext(bufferStatusEvent));
            } else if (bufferStatusEvent.wasInCachedRegion() && !bufferStatusEvent.isNowInCachedRegion()) {
                mListenerProxy.sendBufferStartEvent(PlaybackBufferEventType.UNEXPECTED, getEventContext(bufferStatusEvent), null);
            }
        }
    }

    @Subscribe
    public void handleAudioQualityChangeEvent(final AudioQualityChangeEvent event) {
        if (mForwardPlaybackEvents) {
            mListenerProxy.onAudioQualityChanged(event.getBitrate(), event.getAudioFormat(),
                                                 getEventContext(event));
        }
    }

    @Subscribe
    public void handleVideoQualityChangeEvent(final VideoQualityChangeEvent event) {
        if (mForwardPlaybackEvents) {
            mListenerProxy.onVideoQualityChanged(event.getBitrate(), event.getResolution(),
                                                 event.getAvailableResolutions(), getEventContext(event));
        }
    }

    @Subscribe
    public void handlePlaybackMetadataAvailableEvent(final PlaybackMetadataAvailableEvent event) {
        // The config flag lets metadata through even while a restart is under way.
        if (mDeviceRebootErrorConfig.shouldForwardPlaybackMetadataAvailableEventDuringRestart() || mForwardPlaybackEvents) {
            mListenerProxy.onContentMetadataAvailable(event.getAvailableResolutions(), event.getVideoFramerateFps());
        }
    }

    @Subscribe
    public void handlePreparedEvent(final PlaybackLoadedEvent playbackLoadedEvent) {
        mOwner.onPrepared();
    }

    @Subscribe
    public void handleErrorEvent(final FatalPlaybackErrorEvent event) {
        final MediaException exception = event.getPlaybackException();
        // The DRM system may translate the exception. The translated one picks the reported error
        // code, while the original is what terminate receives and what the log shows first.
        final MediaException source = mDrmSystem.handlePossibleAutoResetException(exception);
        DLog.errorf("MediaException caught!  initial exception: %s, translated to: %s", exception, source);

        // A fatal error during a restart first ends that restart as failed, so the owner and
        // audio-track listeners get their end notice before the error.
        if (!mForwardPlaybackEvents) {
            onRestartEnd(false);
        }

        mOwner.notifyErrorHelper(mDeviceRebootErrorConfig.getPlaybackError(source));
        mOwner.terminate(false, exception);
    }

    @Subscribe
    public void handleErrorEvent(@Nonnull final PlaybackNeedsTerminationEvent playbackNeedsTerminationEvent) {
        Preconditions.checkNotNull(playbackNeedsTerminationEvent, "event");
        DLog.logf("terminating playback based on PlaybackNeedsTerminationEvent with cause %s", playbackNeedsTerminationEvent.getCause());
        // Termination here sends no error code to listeners; only the cause goes to the owner.
        mOwner.terminate(false, playbackNeedsTerminationEvent.getCause());
    }

    @Subscribe
    public void handleErrorEvent(final RetriablePlaybackErrorEvent retriablePlaybackErrorEvent) {
        final MediaException playbackException = retriablePlaybackErrorEvent.getPlaybackException();
        final MediaInternalErrorCode error = playbackException.getErrorCode();
        // Only these three connection-related buffering codes reach the owner; every other
        // retriable error is ignored by this handler.
        if (error == PlaybackException.PlaybackError.CONTENT_BUFFERING_NO_DATA_CONNECTION ||
            error == PlaybackException.PlaybackError.PLAYBACK_CONTENT_BUFFERING_CONNECTION_RESTRICTED ||
            error == PlaybackException.PlaybackError.DOWNLOAD_CONTENT_BUFFERING_CONNECTION_RESTRICTED) {
            mOwner.onContentBufferingError(playbackException, error);
        }
    }

    @Subscribe
    public void handleCompletedEvent(final PlaybackCompletedEvent playbackCompletedEvent) {
        if (mForwardPlaybackEvents) {
            // With the matching config flag, a close-driven completion, or the end of a
            // non-dynamic manifest for a live stream, is reported as onEventEnd rather than as
            // playback completion; otherwise the owner is told of completion.
            if (mConfig.shouldJitterClosePlayerSignal() && playbackCompletedEvent.isPlayerCloseDriven()) {
                DLog.errorf("Jittering playback completed based on close player signal");
                mListenerProxy.onEventEnd();
            } else if (mConfig.shouldJitterStaticManifestEnd()
                       && !playbackCompletedEvent.getContext().getManifest().isDynamic()
                       && playbackCompletedEvent.getContext().getSpecification().isLiveStream()) {
                DLog.errorf("Jittering playback completed based on last frame in static live manifest");
                mListenerProxy.onEventEnd();
            } else {
                mOwner.notifyCompletedHelper();
            }
        }
    }

    @Subscribe
    public void handleRequestRestartEvent(final PlaybackRestartEvent playbackRestartEvent) {
        // Restart requests go straight to the owner whatever the forwarding flag says.
        mOwner.restart(playbackRestartEvent);
    }

    @Subscribe
    public void handleLiveTimeWindowRestrictedEvent(final LiveTimeWindowRestrictedEvent event) {
        if (mForwardPlaybackEvents) {
            mListenerProxy.onTimeWindowRestricted(event.getDurationMillis());
        }
    }

    private PlaybackEventContext getEventContext(final PlaybackEvent event) {
        // Every listener context is stamped with the event's own timestamp in milliseconds, not
        // the owner's current position.
        return new PlaybackEventContext(event.getEventTimeStamp().getTotalMilliseconds());
    }
}
