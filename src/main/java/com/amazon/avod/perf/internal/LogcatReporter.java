/*
 * Writes profiler start and stop, timer metrics, counter metrics and markers to logcat at info
 * level under one tag, using each object's toString. Trace callbacks do nothing.
 */
package com.amazon.avod.perf.internal;

import android.content.Context;
import android.util.Log;

import com.amazon.avod.perf.CounterMetric;
import com.amazon.avod.perf.Extra;
import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.TimerMetric;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reports metrics to logcat.
 */
public final class LogcatReporter implements ProfilerListener {
    @Override
    public void onTraceBegin(@SuppressWarnings("unused") final Trace trace) {

    }

    @Override
    public void onTraceEnd(@SuppressWarnings("unused") final Trace trace) {

    }

    @Override
    public void onProfilerStart() {
        Log.i("AmazonVideo.profiler", "Profiler starting...");
    }

    @Override
    public void onProfilerStop(@Nullable final Context context) {
        Log.i("AmazonVideo.profiler", "Profiler stopped.");
    }

    @Override
    public void onTimerMetric(@Nonnull final TimerMetric timerMetric) {
        // The log line is whatever TimerMetric.toString produces. Unlike the other reporters, it
        // does no filtering by type or duration.
        Log.i("AmazonVideo.profiler", timerMetric.toString());
    }

    @Override
    public void onCounterMetric(@Nonnull final CounterMetric counterMetric) { 
        Log.i("AmazonVideo.profiler", counterMetric.toString());
    }
    @Override
    public void onMarker(@Nonnull final Marker marker, @Nullable final Extra extra) {
        // A null extra is printed as "null" by String.format.
        Log.i("AmazonVideo.profiler", String.format("%s %s", marker, extra));
    }
}
