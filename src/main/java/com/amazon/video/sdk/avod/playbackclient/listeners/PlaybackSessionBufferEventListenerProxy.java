/*
 * Fans each buffer callback out to every listener currently held by the SetListenerProxy base,
 * passing the arguments through unchanged, so one registration on the player can feed many
 * listeners.
 */
package com.amazon.video.sdk.avod.playbackclient.listeners;

import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;

import javax.annotation.Nullable;

/**
 * This class is a ListenerProxy for PlaybackSessionBufferEventListener.
 */
public class PlaybackSessionBufferEventListenerProxy extends SetListenerProxy<PlaybackSessionBufferEventListener>
        implements PlaybackSessionBufferEventListener {

    @Override
    public void onBufferStart(PlaybackBufferEventType playbackBufferEventType,
            PlaybackEventContext playbackEventContext, @Nullable String reason) {
        // The reason is forwarded even when null, so each listener must accept a null reason.
        for (PlaybackSessionBufferEventListener listener : getListeners()) {
            listener.onBufferStart(playbackBufferEventType, playbackEventContext, reason);
        }
    }

    @Override
    public void onBufferProgress(float percent) {
        // percent is passed on as received, with no range check or rounding.
        for (PlaybackSessionBufferEventListener listener : getListeners()) {
            listener.onBufferProgress(percent);
        }
    }

    @Override
    public void onBufferEnd(PlaybackBufferEventType playbackBufferEventType,
            PlaybackEventContext playbackEventContext) {
        // With an empty listener set, this loop, like the others, does nothing.
        for (PlaybackSessionBufferEventListener listener : getListeners()) {
            listener.onBufferEnd(playbackBufferEventType, playbackEventContext);
        }
    }
}
