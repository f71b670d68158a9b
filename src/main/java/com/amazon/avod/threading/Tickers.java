package com.amazon.avod.threading;

import android.os.SystemClock;

import com.google.common.base.Ticker;

import java.util.concurrent.TimeUnit;

/**
 * A set of utility Tickers and helpers for using them.
 */
public class Tickers {

    /**
     * A Ticker based on {@link SystemClock#elapsedRealtime()}, with millisecond precision.
     */
    private static final Ticker ANDROID_TICKER = new Ticker() {
        @Override
        public long read() {
            // elapsedRealtime counts milliseconds since boot, including deep sleep, and never goes
            // back. It is scaled to the nanoseconds Ticker requires, so 1500 ms reads as
            // 1,500,000,000 ns, with whole-millisecond steps.
            return TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
        }
    };

    /**
     * @return a Ticker which is suitable for comparing elapsed time relative to other known times, but which is not suitable for wall-clock time.
     */
    public static Ticker androidTicker() {
        return ANDROID_TICKER;
    }

    /**
     * @return the Guava system ticker.
     */
    public static Ticker systemTicker() {
        // Based on System.nanoTime.
        return Ticker.systemTicker();
    }

    private Tickers() {
        // Non-instantiable
    }
}
