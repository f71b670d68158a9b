/*
 * Fans out playback quality changes: each of the three callbacks is passed on unchanged, arguments
 * and all, to every listener that getListeners() returns from the inherited SetListenerProxy set,
 * so the player is handed one listener while many can be registered.
 */
package com.amazon.video.sdk.avod.playbackclient.listeners;

import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackQualityChangedEventListener;

/**
 * This class is a ListenerProxy for PlaybackQualityChangedEventListener.
 */
public class PlaybackQualityChangedEventListenerProxy extends SetListenerProxy<PlaybackQualityChangedEventListener>
        implements PlaybackQualityChangedEventListener {
    @Override
    public void onVideoQualityChanged(final int oldQuality, final VideoResolution oldResolution,
            final VideoResolution[] availableQualities, final PlaybackEventContext eventContext) {
        // A listener that throws ends the loop, so listeners after it in the set miss this video
        // change.
        for (final PlaybackQualityChangedEventListener listener : getListeners()) {
            listener.onVideoQualityChanged(oldQuality, oldResolution, availableQualities, eventContext);
        }
    }

    @Override
    public void onAudioQualityChanged(final int oldQuality, final AudioFormat audioFormat, final PlaybackEventContext context) {
        for (final PlaybackQualityChangedEventListener listener : getListeners()) {
            listener.onAudioQualityChanged(oldQuality, audioFormat, context);
        }
    }

    /**
     * Only the HDR flag is forwarded; no event context comes with this callback.
     */
    @Override
    public void onDynamicRangeChange(final boolean isHdr) {
        for (final PlaybackQualityChangedEventListener listener : getListeners()) {
            listener.onDynamicRangeChange(isHdr);
        }
    }
}
