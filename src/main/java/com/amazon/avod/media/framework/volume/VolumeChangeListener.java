package com.amazon.avod.media.framework.volume;

/**
 * Told when the media volume of the device changes.
 */
public interface VolumeChangeListener {
    void onVolumeChange(int fromVolume, int toVolume);
}
