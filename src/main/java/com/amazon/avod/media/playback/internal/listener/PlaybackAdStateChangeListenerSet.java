/*
 * Relays the four ad playback callbacks (loaded, playing, paused and completed) to every
 * registered listener. Each method takes the set from the base class, locks it, and calls the
 * matching method on each member on the caller's thread.
 */
package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.PlaybackAdStateChangeListener;

import java.util.Set;

/**
 * Collection of listeners that act as a single {@link PlaybackAdStateChangeListener}.
 * Calls on registered {@link PlaybackAdStateChangeListener}s are synchronous.
 */
public class PlaybackAdStateChangeListenerSet extends EventListenerSet<PlaybackAdStateChangeListener>
        implements PlaybackAdStateChangeListener {

    @Override
    public void onAdPlaybackLoaded() {
        final Set<PlaybackAdStateChangeListener> listeners = getListeners();
        // The lock is held while listener code runs, so a slow listener delays any other thread
        // that locks this set.
        synchronized (listeners) {
            for (final PlaybackAdStateChangeListener listener : listeners) {
                listener.onAdPlaybackLoaded();
            }
        }
    }

    @Override
    public void onAdPlaybackPlaying() {
        final Set<PlaybackAdStateChangeListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackAdStateChangeListener listener : listeners) {
                listener.onAdPlaybackPlaying();
            }
        }
    }

    @Override
    public void onAdPlaybackPaused() {
        final Set<PlaybackAdStateChangeListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackAdStateChangeListener listener : listeners) {
                listener.onAdPlaybackPaused();
            }
        }
    }

    /**
     * As in the other methods, an exception from one listener ends the loop and leaves later
     * listeners uncalled.
     */
    @Override
    public void onAdPlaybackCompleted() {
        final Set<PlaybackAdStateChangeListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackAdStateChangeListener listener : listeners) {
                listener.onAdPlaybackCompleted();
            }
        }
    }
}
