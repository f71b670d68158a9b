/*
 * Times one operation: start() creates a running Guava Stopwatch on Tickers.androidTicker() and
 * records an elapsedRealtime start time, stop() copies the elapsed milliseconds, and the getters
 * report them. Calls must go start() then stop() before getDurationMillis(), or checkState throws
 * IllegalStateException.
 */
package com.amazon.avod.perf;

import android.os.SystemClock;

import com.amazon.avod.threading.Tickers;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * {@link TimerMetric} implementation using {@link com.google.common.base.Stopwatch}
 */
public class StopwatchTimerMetric implements TimerMetric {

    private final String mMetricName;
    private final ImmutableList<String> mTypeList;
    private Stopwatch mStopwatch;
    private long mStartTimeMillis;
    /**
     * -1 means not stopped yet; getDurationMillis rejects it, while toString prints it as is.
     */
    private long mDurationMillis = -1;

    public StopwatchTimerMetric(@Nonnull final String metricName, @Nonnull final ImmutableList<String> typeList) {
        mMetricName = Preconditions.checkNotNull(metricName, "name");
        mTypeList = Preconditions.checkNotNull(typeList, "typeList");
    }

    public StopwatchTimerMetric(@Nonnull final String metricName) {
        this(metricName, SimpleTimerMetric.DEFAULT_TYPE_LIST);
    }

    public void start() {
        // Each start() makes a new stopwatch, so calling it again discards the earlier timing.
        mStopwatch = Stopwatch.createStarted(Tickers.androidTicker());
        mStartTimeMillis = SystemClock.elapsedRealtime();
    }

    public void stop() {
        Preconditions.checkState(mStopwatch != null, "Stopwatch not started");
        // elapsed() reads without stopping the stopwatch, so calling stop() at 120 ms and again at
        // 300 ms leaves 300, measured from the same start.
        mDurationMillis = mStopwatch.elapsed(TimeUnit.MILLISECONDS);
    }

    @Override
    public long getStartTimeMillis() {
        return mStartTimeMillis;
    }

    @Override
    public long getDurationMillis() {
        Preconditions.checkState(mDurationMillis >= 0, "Stopwatch not stopped");
        return mDurationMillis;
    }

    @Override
    @Nonnull
    public String getName() {
        return mMetricName;
    }

    @Override
    @Nonnull
    public ImmutableList<String> getTypeList() {
        return mTypeList;
    }

    @Override
    public String toString()
    {
        return String.format("Metric[name=%s, type=%s, duration=%s]", mMetricName, mTypeList, mDurationMillis);
    }
}
