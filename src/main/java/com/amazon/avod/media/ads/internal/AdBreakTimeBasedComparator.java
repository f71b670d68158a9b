package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.ads.AdBreak;

import java.util.Comparator;

/**
 * Orders ad breaks by their start time, earliest first.
 */
enum AdBreakTimeBasedComparator implements Comparator<AdBreak> {
    INSTANCE;

    @Override
    public int compare(final AdBreak left, final AdBreak right) {
        return left.getStartTime().compareTo(right.getStartTime());
    }
}
