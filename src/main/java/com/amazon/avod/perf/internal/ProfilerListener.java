package com.amazon.avod.perf.internal;

import android.content.Context;

import com.amazon.avod.perf.CounterMetric;
import com.amazon.avod.perf.Extra;
import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.TimerMetric;

import javax.annotation.Nullable;

/**
 * Interface which any device reporting mechanism must implement, otherwise the received data
 * will be consumed.
 */
public interface ProfilerListener {

    public void onProfilerStart();
    /**
     * The context may be null. FileReporter then skips its fallback to the application data
     * directory.
     */
    public void onProfilerStop(@Nullable Context context);
    /**
     * FileReporter drops metrics whose type list is empty, while LogcatReporter logs every metric.
     */
    public void onTimerMetric(TimerMetric metric);
    public void onCounterMetric(CounterMetric metric);
    public void onTraceBegin(Trace trace);
    public void onTraceEnd(Trace trace);
    public void onMarker(Marker marker, Extra extra);

}
