// Stand-in for the device metrics client library (com.amazon.client.metrics.common), served only as
// an AAR bound to a device service. Members the app calls only; recorded events go to logcat.
package com.amazon.client.metrics.common;

import java.util.LinkedHashMap;
import java.util.Map;

/** One event of a program and source: its counters, timers and string pivots. */
public class MetricEvent {
    private final String mProgram;
    private final String mSource;
    private final Map<String, Object> mData = new LinkedHashMap<>();

    public MetricEvent(final String program, final String source) {
        mProgram = program;
        mSource = source;
    }

    public void addTimer(final String name, final double value) {
        mData.put(name, value);
    }

    public void incrementCounter(final String name, final double value) {
        final Object old = mData.get(name);
        mData.put(name, (old instanceof Double ? (Double) old : 0d) + value);
    }

    public void addString(final String name, final String value) {
        mData.put(name, value);
    }

    @Override
    public String toString() {
        return mProgram + "/" + mSource + " " + mData;
    }
}
