package com.amazon.avod.playback.sye.statistics;

/**
 * Told each time the live player's statistics summary is read.
 */
public interface StatisticsListener {
    void onStatisticsAvailable(String statistics);
}
