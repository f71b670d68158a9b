/*
 * Fans each audio track change event out to every registered listener. Each callback reads the set
 * from the base class, locks it for the whole loop, and calls the same method on each member with
 * the same arguments on the caller's thread.
 */
package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.google.common.base.Optional;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Collection of listeners that act as a single {@link AudioTrackChangeListener}.
 * Calls on registered {@link AudioTrackChangeListener}s are synchronous.
 */
public class AudioTrackChangeListenerSet extends EventListenerSet<AudioTrackChangeListener>
        implements AudioTrackChangeListener {

    @Override
    public void onAudioTrackChangeStarted(@Nonnull final Optional<String> oldDubbingLocale, @Nonnull final Optional<String> newDubbingLocale) {
        final Set<AudioTrackChangeListener> listeners = getListeners();
        // Holding the set's monitor keeps other code that locks this set waiting until every
        // listener has run. If a listener throws, the exception leaves the loop and the remaining
        // listeners are not called.
        synchronized (listeners) {
            for (final AudioTrackChangeListener listener : listeners) {
                listener.onAudioTrackChangeStarted(oldDubbingLocale, newDubbingLocale);
            }
        }
    }

    @Override
    public void onAudioTrackChangeCompleted(@Nonnull final AudioTrackChangeListener.Status status) {
        final Set<AudioTrackChangeListener> listeners = getListeners();
        synchronized (listeners) {
            for (final AudioTrackChangeListener listener : listeners) {
                listener.onAudioTrackChangeCompleted(status);
            }
        }
    }
}
