/*
 * Receives a report describing poor playback performance.
 */
package com.amazon.avod.playback;

public interface PlaybackPerformanceEventListener {
    void onLowPerformance(PlaybackPerformanceReport report);
}
