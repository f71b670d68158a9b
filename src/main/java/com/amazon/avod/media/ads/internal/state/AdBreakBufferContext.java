package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.threading.Tickers;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * The buffering seen during the current ad break: how often the ad player buffered and for how long in all.
 */
public class AdBreakBufferContext {
    private final Stopwatch mBufferStopwatch = Stopwatch.createUnstarted(Tickers.androidTicker());
    private int mCurrentBreakBuffersCount;

    public synchronized void reset() {
        mBufferStopwatch.reset();
        mCurrentBreakBuffersCount = 0;
    }

    public synchronized void incrementCurrentBreakBuffersCount() {
        mCurrentBreakBuffersCount++;
    }

    public synchronized int getCurrentBreakBuffersCount() {
        return mCurrentBreakBuffersCount;
    }

    public synchronized void startBufferStopwatch() {
        if (!mBufferStopwatch.isRunning()) {
            mBufferStopwatch.start();
        }
    }

    public synchronized void stopBufferStopwatch() {
        if (mBufferStopwatch.isRunning()) {
            mBufferStopwatch.stop();
        }
    }

    /**
     * @return the time spent buffering in this break so far.
     */
    @Nonnull
    public synchronized TimeSpan getBufferStopwatchTime() {
        return new TimeSpan(mBufferStopwatch.elapsed(TimeUnit.NANOSECONDS));
    }
}
