/*
 * Fans each playback state callback (start, stop, pause, resume, seek start and seek end) out to
 * every registered PlaybackStateEventListener, so callers can treat the group as one listener.
 * Every method takes the inherited set from getListeners, locks it, and calls the same method on
 * each member with the same arguments. The calls run in the set's iteration order and on the
 * calling thread.
 */
package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackStateEventListener;

import java.util.Set;

/**
 * Collection of listeners that act as a single {@link PlaybackStateEventListener}.
 * Calls on registered {@link PlaybackStateEventListener}s are synchronous.
 */
public class PlaybackStateEventListenerSet extends EventListenerSet<PlaybackStateEventListener>
                                           implements PlaybackStateEventListener {

    @Override
    public void onStart(final PlaybackEventContext metadata) {
        final Set<PlaybackStateEventListener> listeners = getListeners();
        // Holding the set's monitor for the whole loop means dispatch cannot interleave with other
        // code that locks this set; a listener that blocks here holds up the caller and all later
        // listeners.
        synchronized (listeners) {
            for (final PlaybackStateEventListener listener : listeners) {
                listener.onStart(metadata);
            }
        }
    }

    @Override
    public void onStop(final PlaybackEventContext metadata) {
        final Set<PlaybackStateEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackStateEventListener listener : listeners) {
                // As in every method here, an exception from one listener is not caught and ends
                // dispatch for the rest of the set.
                listener.onStop(metadata);
            }
        }

    }

    @Override
    public void onResume(final PlaybackEventContext metadata) {
        final Set<PlaybackStateEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackStateEventListener listener : listeners) {
                listener.onResume(metadata);
            }
        }

    }

    @Override
    public void onPause(final PlaybackEventContext metadata) {
        final Set<PlaybackStateEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackStateEventListener listener : listeners) {
                listener.onPause(metadata);
            }
        }

    }

    @Override
    public void onSeekStart(final TimeSpan seekTimePosition,
                            final PlaybackEventContext metadata) {
        final Set<PlaybackStateEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackStateEventListener listener : listeners) {
                // Each listener receives the same seek position and context instances, not copies.
                listener.onSeekStart(seekTimePosition, metadata);
            }
        }
    }

    @Override
    public void onSeekEnd(final PlaybackEventContext metadata) {
        final Set<PlaybackStateEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackStateEventListener listener : listeners) {
                listener.onSeekEnd(metadata);
            }
        }
    }

}
