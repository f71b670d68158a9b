/*
 * Supplies a ProfilerListener whose seven callbacks all have empty bodies, so it can be passed
 * wherever a listener is required without reacting to profiler start or stop, metrics, markers or
 * traces.
 */
package com.amazon.avod.perf.internal;

import android.content.Context;

import com.amazon.avod.perf.CounterMetric;
import com.amazon.avod.perf.Extra;
import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.TimerMetric;

import javax.annotation.Nullable;

/**
 * Listener that ignores every callback; registering it changes no output.
 */
public class VisibleProfilerListener implements ProfilerListener {

    @Override
    public void onProfilerStart() {
    }

    @Override
    public void onTimerMetric(TimerMetric timerMetric) {
    }

    @Override
    public void onCounterMetric(CounterMetric counterMetric) {
    }

    @Override
    public void onMarker(Marker marker, Extra extra) {
    }

    @Override
    public void onTraceBegin(Trace trace) {
    }

    @Override
    public void onTraceEnd(Trace trace) {
    }

    /**
     * The context is marked nullable; because the body never reads it, a null argument needs no
     * check here.
     */
    @Override
    public void onProfilerStop(@Nullable Context context) {
    }
}
