/*
 * Relays content events to every registered listener: metadata arrival with the track resolutions
 * and duration, and download completion. Each method locks the base class's set and calls the
 * matching method on each member on the caller's thread.
 */
package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.PlaybackContentEventListener;

import java.util.Set;

/**
 * Collection of listeners that act as a single {@link PlaybackContentEventListener}.
 * Calls on registered {@link PlaybackContentEventListener}s are synchronous.
 */
public class PlaybackContentEventListenerSet extends EventListenerSet<PlaybackContentEventListener>
        implements PlaybackContentEventListener {

    @Override
    public void onContentMetadataAvailable(final VideoResolution[] availableTracksMetadata, final double duration) {
        final Set<PlaybackContentEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackContentEventListener listener : listeners) {
                // Every listener receives the same array object, not a copy, so a listener that
                // changes its elements changes what the listeners after it see.
                listener.onContentMetadataAvailable(availableTracksMetadata, duration);
            }
        }
    }

    @Override
    public void onContentDownloaded() {
        final Set<PlaybackContentEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackContentEventListener listener : listeners) {
                listener.onContentDownloaded();
            }
        }
    }
}
