/*
 * Forwards profiler trace begin and end events to Android platform tracing and ignores timers,
 * counters and markers; on start it only logs a warning when the OS API level is too old. Each
 * onTraceBegin opens a section named after the trace, and each onTraceEnd closes the most recently
 * opened one, so begin and end calls must pair up on the same thread.
 */
package com.amazon.avod.playback.perf.internal;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazon.avod.playback.perf.CounterMetric;
import com.amazon.avod.playback.perf.Extra;
import com.amazon.avod.playback.perf.Marker;
import com.amazon.avod.playback.perf.TimerMetric;

import javax.annotation.Nullable;

/**
 * {@link ProfilerListener} that writes perf traces to android:systrace,
 * works with android:atrace
 */
public class SystraceReporter implements ProfilerListener {
    /**
     * The platform tracing call rejects longer section names, so names are cut to this length.
     */
    private static final int MAX_TRACE_LENGTH = 127;

    @Override
    public void onProfilerStart() {
        if (!isSupported()) {
            Log.w("AmazonVideo.perf", "Android event tracing requires API version 18. " +
                    "Current version: " + Build.VERSION.SDK_INT);
        }
    }

    @Override
    public void onTimerMetric(final TimerMetric timerMetric) {
    }

    @Override
    public void onCounterMetric(final CounterMetric counterMetric) {
    }

    @Override
    public void onMarker(final Marker marker, final Extra extra) {
    }

    @Override
    public void onTraceBegin(final Trace trace) {
        final String name = trace.getName();
        // Math.min keeps substring in range: a 200-character name keeps its first 127 characters,
        // while a 10-character name passes whole.
        android.os.Trace.beginSection(name.substring(0, Math.min(name.length(), MAX_TRACE_LENGTH)));
    }

    @Override
    public void onTraceEnd(final Trace trace) {
        android.os.Trace.endSection();
    }

    @Override
    public void onProfilerStop(@Nullable Context context) {

    }

    /**
     * JELLY_BEAN_MR2 is API level 18, the level named in the warning.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
