/*
 * Relays audio track change events to each listener the proxy holds, one after another on the
 * thread that reported the change.
 */
package com.amazon.video.sdk.avod.playbackclient.listeners;

import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;

/**
 * This class is a ListenerProxy for AudioTrackChangeListener.
 */
public class AudioTrackChangeListenerProxy extends SetListenerProxy<AudioTrackChangeListener>
        implements AudioTrackChangeListener {
    @Override
    public void onAudioTrackChangeStarted(@Nonnull final Optional<String> oldDubbingLocale,
            @Nonnull final Optional<String> newDubbingLocale) {
        // The same Optional locale objects go to every listener, so all of them see identical old
        // and new values.
        for (final AudioTrackChangeListener listener : getListeners()) {
            listener.onAudioTrackChangeStarted(oldDubbingLocale, newDubbingLocale);
        }
    }

    @Override
    public void onAudioTrackChangeCompleted(@Nonnull final Status status) {
        // If a listener throws, the loop stops and the listeners after it miss the completion
        // status.
        for (final AudioTrackChangeListener listener : getListeners()) {
            listener.onAudioTrackChangeCompleted(status);
        }
    }
}
