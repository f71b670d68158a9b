package com.amazon.avod.perf.internal;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazon.avod.perf.CounterMetric;
import com.amazon.avod.perf.Extra;
import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.TimerMetric;

import javax.annotation.Nullable;

/**
 * Profiler plugin that emits traces to Android's event tracing facility.
 */
public class SystraceReporter implements ProfilerListener {

    /**
     * Length of longest trace message supported by Systrace. Used to trim long trace messages.
     */
    private static final int MAX_TRACE_LENGTH = 127;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onProfilerStart() {
        Log.w("AmazonVideo.perf", "Android event tracing requires API version 18. Current version: " + Build.VERSION.SDK_INT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTimerMetric(final TimerMetric metric) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCounterMetric(final CounterMetric metric) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMarker(final Marker marker, final Extra extra) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTraceBegin(final Trace trace) {
        final String traceName = trace.getName();
        // Names longer than 127 characters are cut, e.g. a 200-character name keeps its first 127.
        // Shorter names pass whole. android.os.Trace needs API 18, see isSupported.
        android.os.Trace.beginSection(traceName.substring(0, Math.min(traceName.length(), MAX_TRACE_LENGTH)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTraceEnd(final Trace trace) {
        // Closes the most recent beginSection on the calling thread, so begin and end must be
        // paired on the same thread.
        android.os.Trace.endSection();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProfilerStop(@Nullable final Context context) {
        // Do nothing, nothing was started.
    }

    /**
     * android.os.Trace exists only from API 18, so callers must check this before using the
     * reporter.
     */
    public static boolean isSupported() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

}
