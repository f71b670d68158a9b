package com.amazon.avod.media.playback.support;

/**
 * Told when the DRM system resets, so it can drop what it holds of the DRM state.
 */
public interface ResetObserver {
    void notifyReset();
}
