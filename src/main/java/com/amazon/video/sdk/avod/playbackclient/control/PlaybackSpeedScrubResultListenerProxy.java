/*
 * Passes each finished scrub's position, in milliseconds, to every listener the proxy holds, in
 * the order getListeners returns them.
 */
package com.amazon.video.sdk.avod.playbackclient.control;

import com.amazon.avod.listeners.SetListenerProxy;

/**
 * Forwards scrub results to every listener registered with the proxy.
 */
public class PlaybackSpeedScrubResultListenerProxy extends SetListenerProxy<PlaybackSpeedScrubResultListener>
        implements PlaybackSpeedScrubResultListener {
    @Override
    public void onSpeedScrubFinished(final long positionMillis) {
        for (final PlaybackSpeedScrubResultListener listener : getListeners()) {
            listener.onSpeedScrubFinished(positionMillis);
        }
    }
}
