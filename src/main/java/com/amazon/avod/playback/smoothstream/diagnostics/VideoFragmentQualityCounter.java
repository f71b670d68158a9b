/*
 * Tallies one count per added bitrate in a thread-safe multiset, so repeats add up: adding 3000,
 * 3000 and 1500 gives 3000 a count of 2.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.Multiset;

/**
 * Counts the video fragments played at each bitrate.
 */
public class VideoFragmentQualityCounter {
    private final Multiset<Integer> mFragmentsByBitrate = ConcurrentHashMultiset.create();

    public void addSample(final int bitrate) {
        mFragmentsByBitrate.add(bitrate);
    }
}
