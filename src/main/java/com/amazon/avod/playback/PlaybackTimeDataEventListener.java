/*
 * A callback receiving each change of playback time data as a long.
 */
package com.amazon.avod.playback;

public interface PlaybackTimeDataEventListener {
    void onTimeDataChange(long timeData);
}
