/*
 * Relays video quality, audio quality and dynamic range changes to every registered listener. Each
 * method locks the set from the base class and calls the matching method on each member on the
 * caller's thread, with the arguments as received.
 */
package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackQualityChangedEventListener;

import java.util.Set;

/**
 * Collection of listeners that act as a single {@link PlaybackQualityChangedEventListener}.
 * Calls on registered {@link PlaybackQualityChangedEventListener}s are synchronous.
 */
public class PlaybackQualityChangedEventListenerSet extends EventListenerSet<PlaybackQualityChangedEventListener>
        implements PlaybackQualityChangedEventListener {

    @Override
    public void onVideoQualityChanged(final int oldQuality, final VideoResolution oldResolution, final VideoResolution[] availableQualities, final PlaybackEventContext eventContext) {
        final Set<PlaybackQualityChangedEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackQualityChangedEventListener listener : listeners) {
                // availableQualities is one shared array handed to every listener, so changes one
                // listener makes to its elements are visible to the next.
                listener.onVideoQualityChanged(oldQuality, oldResolution, availableQualities, eventContext);
            }
        }
    }

    @Override
    public void onAudioQualityChanged(final int oldQuality, final AudioFormat audioFormat, final PlaybackEventContext context) {
        final Set<PlaybackQualityChangedEventListener> listeners = getListeners();
        // The lock is held across every listener call, so a listener that blocks keeps other
        // threads that lock this set waiting. A thrown exception skips the remaining listeners.
        synchronized (listeners) {
            for (final PlaybackQualityChangedEventListener listener : listeners) {
                listener.onAudioQualityChanged(oldQuality, audioFormat, context);
            }
        }
    }

    @Override
    public void onDynamicRangeChange(final boolean isHdr) {
        final Set<PlaybackQualityChangedEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackQualityChangedEventListener listener : listeners) {
                listener.onDynamicRangeChange(isHdr);
            }
        }
    }
}
