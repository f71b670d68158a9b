/*
 * Relays the four ad playback events (loaded, playing, paused and completed) to each listener the
 * proxy holds. It keeps no state between events, so listeners see them in the order the proxy is
 * called.
 */
package com.amazon.video.sdk.avod.playbackclient.listeners;

import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.playback.PlaybackAdStateChangeListener;

/**
 * This class is a ListenerProxy for PlaybackAdStateChangeListener.
 */
public class PlaybackAdStateChangeListenerProxy extends SetListenerProxy<PlaybackAdStateChangeListener>
        implements PlaybackAdStateChangeListener {
    @Override
    public void onAdPlaybackLoaded() {
        // Each event is a plain loop on the caller's thread; a listener that throws stops it, so
        // the listeners after it miss that event.
        for (final PlaybackAdStateChangeListener listener : getListeners()) {
            listener.onAdPlaybackLoaded();
        }
    }

    @Override
    public void onAdPlaybackPlaying() {
        for (final PlaybackAdStateChangeListener listener : getListeners()) {
            listener.onAdPlaybackPlaying();
        }
    }

    @Override
    public void onAdPlaybackPaused() {
        for (final PlaybackAdStateChangeListener listener : getListeners()) {
            listener.onAdPlaybackPaused();
        }
    }

    @Override
    public void onAdPlaybackCompleted() {
        for (final PlaybackAdStateChangeListener listener : getListeners()) {
            listener.onAdPlaybackCompleted();
        }
    }
}
