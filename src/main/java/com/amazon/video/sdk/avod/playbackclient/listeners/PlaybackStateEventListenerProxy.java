/*
 * Relays the six playback state callbacks to each PlaybackStateEventListener in the
 * SetListenerProxy base. It forwards the event context, plus the TimeSpan for seek start, without
 * changing them. In the dispatch factory it sits behind a UI proxy, which is what calls these
 * methods.
 */
package com.amazon.video.sdk.avod.playbackclient.listeners;

import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackStateEventListener;

/**
 * This class is a ListenerProxy for PlaybackStateEventListener.
 */
public class PlaybackStateEventListenerProxy extends SetListenerProxy<PlaybackStateEventListener>
        implements PlaybackStateEventListener {

    @Override
    public void onStart(PlaybackEventContext playbackEventContext) {
        // Listeners are called one after another; a listener that throws stops the loop, so later
        // listeners miss that event.
        for (PlaybackStateEventListener listener : getListeners()) {
            listener.onStart(playbackEventContext);
        }
    }

    @Override
    public void onStop(PlaybackEventContext playbackEventContext) {
        for (PlaybackStateEventListener listener : getListeners()) {
            listener.onStop(playbackEventContext);
        }
    }

    @Override
    public void onResume(PlaybackEventContext playbackEventContext) {
        for (PlaybackStateEventListener listener : getListeners()) {
            listener.onResume(playbackEventContext);
        }
    }

    @Override
    public void onPause(PlaybackEventContext playbackEventContext) {
        for (PlaybackStateEventListener listener : getListeners()) {
            listener.onPause(playbackEventContext);
        }
    }

    @Override
    public void onSeekStart(TimeSpan scrubFrom, PlaybackEventContext playbackEventContext) {
        // scrubFrom is passed through as the first argument, matching the interface order.
        for (PlaybackStateEventListener listener : getListeners()) {
            listener.onSeekStart(scrubFrom, playbackEventContext);
        }
    }

    @Override
    public void onSeekEnd(PlaybackEventContext playbackEventContext) {
        for (PlaybackStateEventListener listener : getListeners()) {
            listener.onSeekEnd(playbackEventContext);
        }
    }
}
