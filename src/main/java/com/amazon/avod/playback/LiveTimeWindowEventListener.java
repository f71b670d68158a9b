/*
 * Receives the DVR window offset when a live time window is restricted.
 */
package com.amazon.avod.playback;

public interface LiveTimeWindowEventListener {
    void onTimeWindowRestricted(long dvrWindowOffset);
}
