/*
 * Gathers seven listener proxies, one per kind of player event, and lets clients add and remove
 * listeners for playback state, audio track changes and progress. Each add or remove call goes
 * straight to the matching proxy, which fans each event out to its listeners. The abstract
 * initialize is where a subclass connects the proxies to the player. The proxies are fixed at
 * construction, so listeners added before or after initialize land in the same proxy.
 */
package com.amazon.video.sdk.avod.playbackclient.control;

import com.amazon.avod.playback.AudioTrackChangeListener;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.video.sdk.avod.playbackclient.listeners.AudioTrackChangeListenerProxy;
import com.amazon.video.sdk.avod.playbackclient.listeners.PlaybackAdStateChangeListenerProxy;
import com.amazon.video.sdk.avod.playbackclient.listeners.PlaybackQualityChangedEventListenerProxy;
import com.amazon.video.sdk.avod.playbackclient.listeners.PlaybackSessionBufferEventListenerProxy;
import com.amazon.video.sdk.avod.playbackclient.listeners.PlaybackStateEventListenerProxy;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Hands a player's events (made by {@link PlaybackEventDispatchFactory}) to the clients that
 * register here. Nothing is handed on before {@link #initialize()}.
 */
public abstract class PlaybackEventDispatch {
    /**
     * Each field is the one proxy for its event kind, set once in the constructor, so every add
     * and remove for that kind reaches the same object.
     */
    private final PlaybackSessionBufferEventListenerProxy mSessionBufferEventListener;
    private final PlaybackStateEventListenerProxy mStateEventListener;
    private final PlaybackQualityChangedEventListenerProxy mQualityChangedEventListener;
    /**
     * The progress proxy itself implements PlaybackProgressEventListener, so it both holds client
     * listeners and can be passed wherever a progress listener is expected.
     */
    private final PlaybackProgressEventListenerProxy mProgressEventListener;
    private final AudioTrackChangeListenerProxy mAudioTrackChangeListener;
    private final PlaybackSpeedScrubResultListenerProxy mScrubResultListener;
    private final PlaybackAdStateChangeListenerProxy mAdStateChangeListener;

    protected PlaybackEventDispatch(
            @Nonnull final PlaybackSessionBufferEventListenerProxy sessionBufferEventListener,
            @Nonnull final PlaybackStateEventListenerProxy stateEventListener,
            @Nonnull final PlaybackQualityChangedEventListenerProxy qualityChangedEventListener,
            @Nonnull final PlaybackProgressEventListenerProxy progressEventListener,
            @Nonnull final AudioTrackChangeListenerProxy audioTrackChangeListener,
            @Nonnull final PlaybackSpeedScrubResultListenerProxy scrubResultListener,
            @Nonnull final PlaybackAdStateChangeListenerProxy adStateChangeListener) {
        // Each checkNotNull throws NullPointerException naming the missing argument, so a null
        // proxy fails here rather than at the first registration or event.
        mSessionBufferEventListener = Preconditions.checkNotNull(sessionBufferEventListener, "sessionBufferEventListener");
        mStateEventListener = Preconditions.checkNotNull(stateEventListener, "stateEventListener");
        mQualityChangedEventListener = Preconditions.checkNotNull(qualityChangedEventListener, "qualityChangedEventListener");
        mProgressEventListener = Preconditions.checkNotNull(progressEventListener, "progressEventListener");
        mAudioTrackChangeListener = Preconditions.checkNotNull(audioTrackChangeListener, "audioTrackChangeListener");
        mScrubResultListener = Preconditions.checkNotNull(scrubResultListener, "scrubResultListener");
        mAdStateChangeListener = Preconditions.checkNotNull(adStateChangeListener, "adStateChangeListener");
    }

    /**
     * Starts handing on the player's events.
     */
    public abstract void initialize();

    /**
     * Registering only changes the proxy's listeners, so it works whether or not initialize has
     * run yet.
     */
    public void addPlaybackStateEventListener(@Nonnull final PlaybackStateEventListener listener) {
        mStateEventListener.addListener(listener);
    }

    /**
     * A listener that implements several listener interfaces is registered separately with each
     * proxy and must be removed from each one.
     */
    public void removePlaybackStateEventListener(@Nonnull final PlaybackStateEventListener listener) {
        mStateEventListener.removeListener(listener);
    }

    public void addAudioTrackChangeListener(@Nonnull final AudioTrackChangeListener listener) {
        mAudioTrackChangeListener.addListener(listener);
    }

    public void removeAudioTrackChangeListener(@Nonnull final AudioTrackChangeListener listener) {
        mAudioTrackChangeListener.removeListener(listener);
    }

    /**
     * One registration covers all three progress callbacks: progress, mode and speed changes.
     */
    public void addPlaybackProgressEventListener(@Nonnull final PlaybackProgressEventListener listener) {
        mProgressEventListener.addListener(listener);
    }

    public void removePlaybackProgressEventListener(@Nonnull final PlaybackProgressEventListener listener) {
        mProgressEventListener.removeListener(listener);
    }
}
