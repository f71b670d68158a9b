/*
 * Fans each playback event from a player out to every registered presentation listener, adding the
 * presentation this handler was given so listeners know which one the event belongs to. Listeners
 * and the presentation can be set from any thread while events are being dispatched.
 */
package com.amazon.avod.media.playback;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.playback.PlaybackEventListener;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;

/**
 * Relays a player's {@link PlaybackEventListener} events to the {@link VideoPresentationEventListener}s of the
 * presentation that owns the player.
 */
public class VideoPlayerLifecyleEventHandler implements PlaybackEventListener {
    /**
     * A copy-on-write set: each loop below walks a snapshot, so a listener added mid-dispatch
     * misses only that event, and adding the same listener twice keeps one entry.
     */
    private final Set<VideoPresentationEventListener> mListeners = new CopyOnWriteArraySet<>();
    private volatile VideoPresentation mPresentation;

    /**
     * Events pass whatever presentation was last set here, so call this before the player can fire
     * events.
     */
    public void setPresentation(@Nonnull final VideoPresentation presentation) {
        mPresentation = Preconditions.checkNotNull(presentation, "presentation");
    }

    public void addConcreteListener(@Nonnull final VideoPresentationEventListener listener) {
        mListeners.add(Preconditions.checkNotNull(listener, "listener"));
    }

    @Override
    public void onPrepared(final PlaybackDataSource playbackDataSource) {
        for (final VideoPresentationEventListener listener : mListeners) {
            listener.onPrepared(mPresentation, playbackDataSource);
        }
    }

    @Override
    public void onStarted(@Nonnull final PlaybackDataSource playbackDataSource) {
        for (final VideoPresentationEventListener listener : mListeners) {
            listener.onStarted(mPresentation, playbackDataSource);
        }
    }

    @Override
    public void onCompletion() {
        for (final VideoPresentationEventListener listener : mListeners) {
            listener.onCompletion(mPresentation);
        }
    }

    @Override
    public void onError(final MediaErrorCode errorCode) {
        for (final VideoPresentationEventListener listener : mListeners) {
            listener.onError(mPresentation, errorCode);
        }
    }

    @Override
    public void onTerminated() {
        for (final VideoPresentationEventListener listener : mListeners) {
            listener.onTerminated();
        }
    }
}
