/*
 * Keeps a running sum next to a deque of the newest values, so the mean costs one division rather
 * than a rescan. The state is only touched under the instance lock.
 */
package com.amazon.avod.qos.internal;

import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.Nullable;

/**
 * Mean of the last {@code windowLength} values appended.
 */
public class WindowedSummaryStats {
    private final int mWindowLength;
    private final Deque<Double> mWindow = new ArrayDeque<>();
    private double mSum;

    public WindowedSummaryStats(final int windowLength) {
        Preconditions.checkArgument(windowLength > 0, "windowLength must be positive");
        mWindowLength = windowLength;
    }

    public synchronized void append(final double value) {
        mWindow.addLast(value);
        mSum += value;
        // Evicts at most one value, which is enough because each append adds exactly one. With
        // length 2, appending 1, 2 and 3 leaves 2 and 3, a sum of 5 and a mean of 2.5.
        if (mWindow.size() > mWindowLength) {
            mSum -= mWindow.removeFirst();
        }
    }

    public void append(final long value) {
        append((double) value);
    }

    @Nullable
    public synchronized Double getArithmeticMeanOrNull() {
        return mWindow.isEmpty() ? null : mSum / mWindow.size();
    }
}
