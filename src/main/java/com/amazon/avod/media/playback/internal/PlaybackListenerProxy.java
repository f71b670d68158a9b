/*
 * Fans playback events out to eleven listener sets, one for each listener interface this class
 * itself implements. A single proxy can therefore be handed to a player as every kind of listener,
 * while clients register only for the categories they care about. Each add and remove overload
 * picks its set by the static type of its argument. Each event callback forwards its arguments
 * unchanged to the one set for its category. Every add, remove and dispatch method holds the
 * shared mMutex, so registration and delivery never overlap.
 */
package com.amazon.avod.media.playback.internal;

import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.internal.listener.AudioTrackChangeListenerSet;
import com.amazon.avod.media.playback.internal.listener.LiveEventStateListenerSet;
import com.amazon.avod.media.playback.internal.listener.LiveTimeWindowEventListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackAdStateChangeListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackContentEventListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackEventListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackPerformanceEventListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackQualityChangedEventListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackSessionBufferEventListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackStateEventListenerSet;
import com.amazon.avod.media.playback.internal.listener.PlaybackTimeDataChangeEventListenerSet;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.amazon.avod.playback.LiveEventStateListener;
import com.amazon.avod.playback.LiveTimeWindowEventListener;
import com.amazon.avod.playback.PlaybackAdStateChangeListener;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackContentEventListener;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackEventListener;
import com.amazon.avod.playback.PlaybackPerformanceEventListener;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.PlaybackQualityChangedEventListener;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playback.PlaybackTimeDataEventListener;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds a composite of all playback event listener sets and forwards each event to them, so that the various event
 * categories can be registered individually.
 */
public class PlaybackListenerProxy
    implements AudioTrackChangeListener, PlaybackContentEventListener, PlaybackStateEventListener,
                    PlaybackSessionBufferEventListener, PlaybackQualityChangedEventListener, PlaybackEventListener,
                    PlaybackPerformanceEventListener, PlaybackAdStateChangeListener, LiveTimeWindowEventListener,
                    PlaybackTimeDataEventListener, LiveEventStateListener {

    /**
     * One lock shared by all eleven sets, so a dispatch in one category blocks registration and
     * dispatch in every other category until it returns. Listener callbacks run while this lock is
     * held; because Java monitors are reentrant, the lock does not block a listener that adds or
     * removes listeners from inside a callback on the same thread, while other threads wait.
     */
    private final Object mMutex = new Object();

    /**
     * Each callback reaches exactly one of these sets, fixed in code. For example,
     * onVideoQualityChanged, onAudioQualityChanged and onDynamicRangeChange all go to
     * mQualityEventListenerSet, and both onBufferStart and sendBufferStartEvent go to
     * mBufferEventListenerSet.
     */
    private final AudioTrackChangeListenerSet mAudioTrackChangeListenerSet;
    private final PlaybackContentEventListenerSet mPlaybackContentEventListenerSet;
    private final PlaybackStateEventListenerSet mStateEventListenerSet;
    private final PlaybackQualityChangedEventListenerSet mQualityEventListenerSet;
    private final PlaybackSessionBufferEventListenerSet mBufferEventListenerSet;
    private final PlaybackEventListenerSet mPlaybackEventListenerSet;
    private final PlaybackPerformanceEventListenerSet mPerformanceEventListenerSet;
    private final PlaybackAdStateChangeListenerSet mPlaybackAdStateChangeListenerSet;
    private final LiveTimeWindowEventListenerSet mLiveTimeWindowEventListenerSet;
    private final PlaybackTimeDataChangeEventListenerSet mPlaybackTimeDataChangeEventListenerSet;
    private final LiveEventStateListenerSet mLiveEventStateListenerSet;

    /**
     * Takes every set from outside so tests can supply their own. Each parameter has a distinct
     * type, so swapping two arguments fails to compile rather than cross-wiring categories. The
     * buffer set comes before the quality set here, although the fields are declared the other way
     * round.
     */
    @VisibleForTesting
    PlaybackListenerProxy(final AudioTrackChangeListenerSet audioTrackChangeListenerSet,
                          final PlaybackContentEventListenerSet playbackContentEventListenerSet,
                          final PlaybackStateEventListenerSet stateEventListenerSet,
                          final PlaybackSessionBufferEventListenerSet bufferEventListenerSet,
                          final PlaybackQualityChangedEventListenerSet qualityEventListenerSet,
                          final PlaybackEventListenerSet playbackEventListenerSet,
                          final PlaybackPerformanceEventListenerSet performanceEventListenerSet,
                          final PlaybackAdStateChangeListenerSet playbackAdStateChangeListenerSet,
                          final LiveTimeWindowEventListenerSet liveTimeWindowEventListenerSet,
                          final PlaybackTimeDataChangeEventListenerSet playbackTimeDataChangeEventListenerSet,
                          final LiveEventStateListenerSet liveEventStateListenerSet) {
        mAudioTrackChangeListenerSet = audioTrackChangeListenerSet;
        mPlaybackContentEventListenerSet = playbackContentEventListenerSet;
        mStateEventListenerSet = stateEventListenerSet;
        mQualityEventListenerSet = qualityEventListenerSet;
        mBufferEventListenerSet = bufferEventListenerSet;
        mPlaybackEventListenerSet = playbackEventListenerSet;
        mPerformanceEventListenerSet = performanceEventListenerSet;
        mPlaybackAdStateChangeListenerSet = playbackAdStateChangeListenerSet;
        mLiveTimeWindowEventListenerSet = liveTimeWindowEventListenerSet;
        mPlaybackTimeDataChangeEventListenerSet = playbackTimeDataChangeEventListenerSet;
        mLiveEventStateListenerSet = liveEventStateListenerSet;
    }

    /**
     * Creates a new empty set for every category, so each proxy owns its own listeners and shares
     * none with other proxies. The arguments follow the parameter order of the constructor above.
     */
    public PlaybackListenerProxy() {
        this(new AudioTrackChangeListenerSet(),
                new PlaybackContentEventListenerSet(),
                new PlaybackStateEventListenerSet(),
                new PlaybackSessionBufferEventListenerSet(),
                new PlaybackQualityChangedEventListenerSet(),
                new PlaybackEventListenerSet(),
                new PlaybackPerformanceEventListenerSet(),
                new PlaybackAdStateChangeListenerSet(),
                new LiveTimeWindowEventListenerSet(),
                new PlaybackTimeDataChangeEventListenerSet(),
                new LiveEventStateListenerSet());
    }

    /**
     * Clears all listeners.
     */
    public void clearAllListeners() {
        // Empties each of the eleven sets in turn; the set objects themselves stay in place, so
        // later addListener calls register into them as before.
        mAudioTrackChangeListenerSet.clear();
        mPlaybackContentEventListenerSet.clear();
        mStateEventListenerSet.clear();
        mQualityEventListenerSet.clear();
        mBufferEventListenerSet.clear();
        mPlaybackEventListenerSet.clear();
        mPerformanceEventListenerSet.clear();
        mPlaybackAdStateChangeListenerSet.clear();
        mLiveTimeWindowEventListenerSet.clear();
        mPlaybackTimeDataChangeEventListenerSet.clear();
        mLiveEventStateListenerSet.clear();
    }

    /*
     * Add* and remove* methods.
     */

    public void addListener(final AudioTrackChangeListener listener) {
        // Overloads are chosen at compile time by the argument's declared type. An object whose
        // type implements, say, both PlaybackStateEventListener and PlaybackEventListener makes
        // addListener(obj) ambiguous, so the caller must cast and call once per category it wants
        // to join.
        synchronized (mMutex) {
            mAudioTrackChangeListenerSet.addListener(listener);
        }
    }

    public void addListener(final PlaybackContentEventListener listener) {
        synchronized (mMutex) {
            mPlaybackContentEventListenerSet.addListener(listener);
        }
    }

    public void addListener(final PlaybackEventListener listener) {
        synchronized (mMutex) {
            mPlaybackEventListenerSet.addListener(listener);
        }
    }

    /**
     * Adds listener for Video/Audio Quality Change request.
     * @param listener Listens on Video Quality Change request.
     */
    public void addListener(final PlaybackQualityChangedEventListener listener) {
        synchronized (mMutex) {
            mQualityEventListenerSet.addListener(listener);
        }
    }

    /**
     * Adds listener for Buffer related Events.
     * @param listener Listens on Buffering Events.
     */
    public void addListener(final PlaybackSessionBufferEventListener listener) {
        synchronized (mMutex) {
            mBufferEventListenerSet.addListener(listener);
        }
    }

    /**
     * Adds listener for Playback State Events.
     * @param listener Listens on Playback State Events.
     */
    public void addListener(final PlaybackStateEventListener listener) {
        synchronized (mMutex) {
            mStateEventListenerSet.addListener(listener);
        }
    }

    public void addListener(final PlaybackPerformanceEventListener listener) {
        synchronized (mMutex) {
            mPerformanceEventListenerSet.addListener(listener);
        }
    }

    public void addListener(@Nonnull final PlaybackAdStateChangeListener listener) {
        synchronized (mMutex) {
            mPlaybackAdStateChangeListenerSet.addListener(listener);
        }
    }

    public void addListener(final LiveTimeWindowEventListener listener) {
        synchronized (mMutex) {
            mLiveTimeWindowEventListenerSet.addListener(listener);
        }
    }

    /**
     * Add listener for PlaybackTimeDataEvent.
     */
    public void addListener(final PlaybackTimeDataEventListener listener) {
        synchronized (mMutex) {
            mPlaybackTimeDataChangeEventListenerSet.addListener(listener);
        }
    }

    /**
     * Add listener for LiveEventStateEvent.
     */
    public void addListener(@Nonnull final LiveEventStateListener liveEventStateListener) {
        synchronized (mMutex) {
            // checkNotNull throws NullPointerException with the message liveEventStateListener
            // before the set is touched, so a null never reaches mLiveEventStateListenerSet.
            mLiveEventStateListenerSet.addListener(
                    Preconditions.checkNotNull(liveEventStateListener, "liveEventStateListener"));
        }
    }

    /**
     * Removes the provided listener, ignoring the case that it has not yet been added.
     */
    public void removeListener(final AudioTrackChangeListener listener) {
        synchronized (mMutex) {
            mAudioTrackChangeListenerSet.removeListener(listener);
        }
    }

    /**
     * Removes the provided listener, ignoring the case that it has not yet been added.
     */
    public void removeListener(final PlaybackContentEventListener listener) {
        synchronized (mMutex) {
            mPlaybackContentEventListenerSet.removeListener(listener);
        }
    }

    /**
     * Takes the same lock as dispatch, so a removal waits for any event delivery in progress on
     * another thread to finish before it changes the set.
     */
    public void removeListener(final PlaybackEventListener listener) {
        synchronized (mMutex) {
            mPlaybackEventListenerSet.removeListener(listener);
        }
    }

    /**
     * Removes the provided listener, ignoring the case that it has not yet been added.
     */
    public void removeListener(final PlaybackQualityChangedEventListener listener) {
        synchronized (mMutex) {
            mQualityEventListenerSet.removeListener(listener);
        }
    }

    /**
     * Removes the provided listener, ignoring the case that it has not yet been added.
     */
    public void removeListener(final PlaybackSessionBufferEventListener listener) {
        synchronized (mMutex) {
            mBufferEventListenerSet.removeListener(listener);
        }
    }

    /**
     * Removes the provided listener, ignoring the case that it has not yet been added.
     */
    public void removeListener(final PlaybackStateEventListener listener) {
        synchronized (mMutex) {
            mStateEventListenerSet.removeListener(listener);
        }
    }

    public void removeListener(final PlaybackPerformanceEventListener listener) {
        synchronized (mMutex) {
            mPerformanceEventListenerSet.removeListener(listener);
        }
    }

    public void removeListener(@Nonnull final PlaybackAdStateChangeListener listener) {
        synchronized (mMutex) {
            mPlaybackAdStateChangeListenerSet.removeListener(listener);
        }
    }

    public void removeListener(final LiveTimeWindowEventListener listener) {
        synchronized (mMutex) {
            mLiveTimeWindowEventListenerSet.removeListener(listener);
        }
    }

    public void removeListener(final PlaybackTimeDataEventListener listener) {
        synchronized (mMutex) {
            mPlaybackTimeDataChangeEventListenerSet.removeListener(listener);
        }
    }

    /**
     * Removes the provided LiveEventStateListener, ignoring the case that it has not yet been added.
     */
    public void removeListener(@Nonnull final LiveEventStateListener liveEventStateListener) {
        synchronized (mMutex) {
            // Null is rejected the same way as in addListener, so removing null throws rather than
            // being ignored like a listener that was never added.
            mLiveEventStateListenerSet.removeListener(
                    Preconditions.checkNotNull(liveEventStateListener, "liveEventStateListener"));
        }
    }

    @Override
    public void onAudioTrackChangeStarted(@Nonnull final Optional<String> oldDubbingLocale,
                                          @Nonnull final Optional<String> newDubbingLocale) {
        synchronized (mMutex) {
            // Both locales pass straight through. The proxy keeps no state between calls, so a
            // completed call is forwarded even if no started call came before it.
            mAudioTrackChangeListenerSet.onAudioTrackChangeStarted(oldDubbingLocale, newDubbingLocale);
        }
    }

    /**
     * Calls these listeners about the track change event.
     */
    @Override
    public void onAudioTrackChangeCompleted(@Nonnull final AudioTrackChangeListener.Status status) {
        synchronized (mMutex) {
            mAudioTrackChangeListenerSet.onAudioTrackChangeCompleted(status);
        }
    }

    @Override
    public void onContentMetadataAvailable(final VideoResolution[] availableTracksMetadata,
                                           final double duration) {
        synchronized (mMutex) {
            // The proxy passes the caller's array itself along with the duration; nothing here
            // copies or checks either value.
            mPlaybackContentEventListenerSet.onContentMetadataAvailable(availableTracksMetadata, duration);
        }
    }

    @Override
    public void onContentDownloaded() {
        synchronized (mMutex) {
            mPlaybackContentEventListenerSet.onContentDownloaded();
        }
    }

    /**
     * Calls these listeners about the quality change event.
     */
    @Override
    public void onVideoQualityChanged(final int oldQuality, final VideoResolution oldResolution,
                                      final VideoResolution[] availableQualities,
                                      final PlaybackEventContext eventContext) {
        synchronized (mMutex) {
            // All three quality callbacks land in one set, so a single
            // PlaybackQualityChangedEventListener receives video, audio and HDR changes alike.
            mQualityEventListenerSet.onVideoQualityChanged(oldQuality, oldResolution, availableQualities, eventContext);
        }
    }

    @Override
    public void onAudioQualityChanged(final int oldQuality, final AudioFormat audioFormat,
                                      final PlaybackEventContext context) {
        synchronized (mMutex) {
            mQualityEventListenerSet.onAudioQualityChanged(oldQuality, audioFormat, context);
        }
    }

    @Override
    public void onDynamicRangeChange(final boolean isHdr) {
        synchronized (mMutex) {
            // The HDR flag is forwarded as is; the proxy does not compare it with any earlier
            // value, so repeated identical calls each reach the listeners.
            mQualityEventListenerSet.onDynamicRangeChange(isHdr);
        }
    }

    /**
     * Calls these listeners about the buffering start event.
     */
    @Override
    public void onBufferStart(final PlaybackBufferEventType bufferEventType,
                              final PlaybackEventContext bufferContext,
                              @Nullable final String streamingQualityRecommendation) {
        synchronized (mMutex) {
            // The recommendation may be null and is forwarded unchanged; sendBufferStartEvent
            // feeds this same set.
            mBufferEventListenerSet.onBufferStart(bufferEventType, bufferContext, streamingQualityRecommendation);
        }
    }

    /**
     * Calls these listeners about the buffering event.
     */
    @Override
    public void onBufferProgress(final float progress) {
        synchronized (mMutex) {
            // The progress value is not range-checked here; whatever the caller reports reaches
            // the listeners.
            mBufferEventListenerSet.onBufferProgress(progress);
        }
    }

    /**
     * Calls these listeners about the buffering end event.
     */
    @Override
    public void onBufferEnd(final PlaybackBufferEventType bufferEventType, final PlaybackEventContext bufferContext) {
        synchronized (mMutex) {
            mBufferEventListenerSet.onBufferEnd(bufferEventType, bufferContext);
        }
    }

    /**
     * Calls these listeners about the playback start event.
     */
    @Override
    public void onStart(final PlaybackEventContext eventContext) {
        synchronized (mMutex) {
            // onStart, onResume, onPause, onSeekStart, onSeekEnd and onStop all share
            // mStateEventListenerSet. The proxy does not enforce any order among them, so a pause
            // before a start is delivered as readily as the reverse.
            mStateEventListenerSet.onStart(eventContext);
        }
    }

    /**
     * Calls these listeners about the playback resume event.
     */
    @Override
    public void onResume(final PlaybackEventContext eventContext) {
        synchronized (mMutex) {
            mStateEventListenerSet.onResume(eventContext);
        }
    }

    /**
     * Calls these listeners about the playback pause event.
     */
    @Override
    public void onPause(final PlaybackEventContext eventContext) {
        synchronized (mMutex) {
            mStateEventListenerSet.onPause(eventContext);
        }
    }

    /**
     * Calls these listeners about the playback seek event.
     */
    @Override
    public void onSeekStart(final TimeSpan deltaPosition, final PlaybackEventContext eventContext) {
        synchronized (mMutex) {
            // deltaPosition is handed on as given; the proxy neither reads nor adjusts it.
            mStateEventListenerSet.onSeekStart(deltaPosition, eventContext);
        }
    }

    /**
     * Calls these listeners about the playback seek event.
     */
    @Override
    public void onSeekEnd(final PlaybackEventContext eventContext) {
        synchronized (mMutex) {
            mStateEventListenerSet.onSeekEnd(eventContext);
        }
    }

    /**
     * Calls the live event listeners about the live event end.
     */
    @Override
    public void onEventEnd() {
        synchronized (mMutex) {
            // Although it sits among the state callbacks, this belongs to LiveEventStateListener
            // and reaches only mLiveEventStateListenerSet, not the playback state listeners.
            mLiveEventStateListenerSet.onEventEnd();
        }
    }

    /**
     * Calls these listeners about the playback stop event.
     */
    @Override
    public void onStop(final PlaybackEventContext eventContext) {
        synchronized (mMutex) {
            mStateEventListenerSet.onStop(eventContext);
        }
    }

    @Override
    public void onLowPerformance(final PlaybackPerformanceReport event) {
        synchronized (mMutex) {
            // The performance report object is delivered as received, only to listeners registered
            // through the PlaybackPerformanceEventListener overload.
            mPerformanceEventListenerSet.onLowPerformance(event);
        }
    }

    /**
     * Calls these listeners about the buffering start event.
     */
    public void sendBufferStartEvent(final PlaybackBufferEventType bufferEventType,
            final PlaybackEventContext bufferContext, @Nullable final String streamingQualityRecommendation) {
        // Delivers exactly as onBufferStart does but is not part of any listener interface, so
        // code holding the proxy by its class type can raise buffer starts directly. The trace of
        // the event type is written before the lock is taken, so it appears even while another
        // thread holds mMutex.
        DLog.enterf("Type: %s", bufferEventType);
        synchronized (mMutex) {
            mBufferEventListenerSet.onBufferStart(
                    bufferEventType, bufferContext, streamingQualityRecommendation);
        }
    }

    /**
     * Calls these listeners about the buffering end event.
     */
    public void sendBufferEndEvent(final PlaybackBufferEventType bufferEventType,
                                   final PlaybackEventContext bufferContext) {
        // Same delivery as onBufferEnd, without the trace line that sendBufferStartEvent writes.
        synchronized (mMutex) {
            mBufferEventListenerSet.onBufferEnd(bufferEventType, bufferContext);
        }
    }

    @Override
    public void onCompletion() {
        synchronized (mMutex) {
            // onCompletion, onError, onPrepared, onStarted and onTerminated all go to
            // mPlaybackEventListenerSet.
            mPlaybackEventListenerSet.onCompletion();
        }
    }

    @Override
    public void onError(final MediaErrorCode errorCode) {
        synchronized (mMutex) {
            // The error code is forwarded unchanged; the proxy takes no action of its own on
            // errors and does not clear any listeners.
            mPlaybackEventListenerSet.onError(errorCode);
        }
    }

    @Override
    public void onPrepared(final PlaybackDataSource playbackDataSource) {
        synchronized (mMutex) {
            mPlaybackEventListenerSet.onPrepared(playbackDataSource);
        }
    }

    @Override
    public void onStarted(@Nonnull final PlaybackDataSource playbackDataSource) {
        synchronized (mMutex) {
            // Not to be confused with onStart, which carries a PlaybackEventContext and goes to
            // the state set; this one carries the data source and goes to the
            // PlaybackEventListener set.
            mPlaybackEventListenerSet.onStarted(playbackDataSource);
        }
    }

    @Override
    public void onTerminated() {
        synchronized (mMutex) {
            mPlaybackEventListenerSet.onTerminated();
        }
    }

    @Override
    public void onTimeWindowRestricted(final long dvrWindowOffset) {
        synchronized (mMutex) {
            // The offset is passed through as a raw long; no units or bounds are applied here.
            mLiveTimeWindowEventListenerSet.onTimeWindowRestricted(dvrWindowOffset);
        }
    }

    /**
     * Called when a Ad has finished loading in the AdVideoPlayer.
     */
    @Override
    public void onAdPlaybackLoaded() {
        synchronized (mMutex) {
            // All four ad callbacks reach only mPlaybackAdStateChangeListenerSet, in whatever
            // order the caller fires them.
            mPlaybackAdStateChangeListenerSet.onAdPlaybackLoaded();
        }
    }

    /**
     * Called when a Ad has started or resumed playing in the AdVideoPlayer.
     */
    @Override
    public void onAdPlaybackPlaying() {
        synchronized (mMutex) {
            mPlaybackAdStateChangeListenerSet.onAdPlaybackPlaying();
        }
    }

    /**
     * Called when a Ad has paused in the AdVideoPlayer.
     */
    @Override
    public void onAdPlaybackPaused() {
        synchronized (mMutex) {
            mPlaybackAdStateChangeListenerSet.onAdPlaybackPaused();
        }
    }

    /**
     * Called when a Ad has finished playing in the AdVideoPlayer.
     */
    @Override
    public void onAdPlaybackCompleted() {
        synchronized (mMutex) {
            mPlaybackAdStateChangeListenerSet.onAdPlaybackCompleted();
        }
    }

    @Override
    public void onTimeDataChange(final long expiryTimeSeconds) {
        synchronized (mMutex) {
            // The expiry value passes through unchanged and is not converted or validated here.
            mPlaybackTimeDataChangeEventListenerSet.onTimeDataChange(expiryTimeSeconds);
        }
    }
}
