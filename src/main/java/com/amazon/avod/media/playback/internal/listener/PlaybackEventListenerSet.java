/*
 * Fans the main playback lifecycle callbacks (prepared, started, completion, error and terminated)
 * out to every registered listener. Each method reads the set from the base class, locks it for
 * the whole loop, and calls the matching method on each member with the same argument on the
 * caller's thread. The caller therefore returns only after all listeners have run.
 */
package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.playback.PlaybackEventListener;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Collection of listeners that act as a single {@link PlaybackEventListener}.
 * Calls on registered {@link PlaybackEventListener}s are synchronous.
 */
public class PlaybackEventListenerSet extends EventListenerSet<PlaybackEventListener>
        implements PlaybackEventListener {

    @Override
    public void onPrepared(final PlaybackDataSource playbackDataSource) {
        final Set<PlaybackEventListener> listeners = getListeners();
        // An exception thrown by a listener propagates out of the loop and stops delivery to the
        // rest. The lock is released as the exception leaves the synchronized block.
        synchronized (listeners) {
            for (final PlaybackEventListener listener : listeners) {
                listener.onPrepared(playbackDataSource);
            }
        }
    }

    @Override
    public void onStarted(@Nonnull final PlaybackDataSource playbackDataSource) {
        final Set<PlaybackEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackEventListener listener : listeners) {
                listener.onStarted(playbackDataSource);
            }
        }
    }

    @Override
    public void onCompletion() {
        final Set<PlaybackEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackEventListener listener : listeners) {
                listener.onCompletion();
            }
        }
    }

    /**
     * The error code is passed through unchanged, and this method does not check it for null.
     */
    @Override
    public void onError(final MediaErrorCode errorCode) {
        final Set<PlaybackEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackEventListener listener : listeners) {
                listener.onError(errorCode);
            }
        }
    }

    @Override
    public void onTerminated() {
        final Set<PlaybackEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackEventListener listener : listeners) {
                listener.onTerminated();
            }
        }
    }
}
