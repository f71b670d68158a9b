/*
 * Callbacks marking a buffering episode's start, with its type, context and an optional reason,
 * then its progress and its end.
 */
package com.amazon.avod.playback;

import javax.annotation.Nullable;

public interface PlaybackSessionBufferEventListener {
    void onBufferStart(PlaybackBufferEventType bufferEventType, PlaybackEventContext bufferContext, @Nullable String reason);

    void onBufferProgress(float progress);

    void onBufferEnd(PlaybackBufferEventType bufferEventType, PlaybackEventContext bufferContext);
}
