/*
 * Relays progress, mode and speed events to each listener the proxy holds, with the arguments
 * unchanged.
 */
package com.amazon.video.sdk.avod.playbackclient.control;

import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.video.sdk.avod.playbackclient.trickplay.Mode;

/**
 * Forwards progress events to every listener registered with the proxy.
 */
public class PlaybackProgressEventListenerProxy extends SetListenerProxy<PlaybackProgressEventListener>
        implements PlaybackProgressEventListener {
    @Override
    public void onProgressChanged() {
        // Listeners are called one after another on the caller's thread; if one throws, the loop
        // ends and the later ones are not told.
        for (final PlaybackProgressEventListener listener : getListeners()) {
            listener.onProgressChanged();
        }
    }

    @Override
    public void onModeChanged(final Mode previous, final Mode current) {
        for (final PlaybackProgressEventListener listener : getListeners()) {
            listener.onModeChanged(previous, current);
        }
    }

    /**
     * For example, going from paused at rate 1 to rate 2 arrives as (true, 1, 2).
     */
    @Override
    public void onSpeedChanged(final boolean previousIsPaused, final int previousPlaybackRate, final int playbackRate) {
        for (final PlaybackProgressEventListener listener : getListeners()) {
            listener.onSpeedChanged(previousIsPaused, previousPlaybackRate, playbackRate);
        }
    }
}
