/*
 * Prints profiler events to Logcat at info level under one fixed tag, with no buffering or state,
 * so calls may come in any order. Timer and counter metrics print their toString text, markers
 * print the marker and extra separated by a space, and trace events print nothing.
 */
package com.amazon.avod.playback.perf.internal;

import android.content.Context;
import android.util.Log;

import com.amazon.avod.playback.perf.CounterMetric;
import com.amazon.avod.playback.perf.Extra;
import com.amazon.avod.playback.perf.Marker;
import com.amazon.avod.playback.perf.TimerMetric;

import javax.annotation.Nullable;

/**
 * This class prints out profiler data in a readable format to Logcat.
 */
public final class LogcatReporter implements ProfilerListener {
    
    @Override
    public void onProfilerStart() {
        Log.i("AmazonVideo.profiler", "Profiler starting...");
    }
    
    @Override
    public void onProfilerStop(@Nullable final Context context) {
        // The context is ignored here, since nothing is written to storage.
        Log.i("AmazonVideo.profiler", "Profiler stopped.");
    }
    
    @Override
    public void onTimerMetric(final TimerMetric metric) {
        Log.i("AmazonVideo.profiler", metric.toString());
    }
    
    @Override
    public void onCounterMetric(final CounterMetric metric) {
        Log.i("AmazonVideo.profiler", metric.toString());
    }
    
    @Override
    public void onMarker(final Marker marker, final Extra extra) {
        // A null marker or extra prints as "null" rather than failing.
        Log.i("AmazonVideo.profiler", String.format("%s %s", marker, extra));
    }
    
    @Override
    public void onTraceBegin(final Trace trace) {
    }
    
    @Override
    public void onTraceEnd(final Trace trace) {
    }
}
