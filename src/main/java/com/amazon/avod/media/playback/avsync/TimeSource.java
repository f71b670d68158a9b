package com.amazon.avod.media.playback.avsync;

/**
 * A clock the media clock can follow, such as the position of the audio output.
 */
public interface TimeSource {
    /**
     * @return the source's current time in microseconds
     */
    long getCurrentTimeUs();
}
