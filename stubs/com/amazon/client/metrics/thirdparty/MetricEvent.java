// Stand-in for the device metrics client's MetricEvent (com.amazon.client.metrics.thirdparty): one
// event of a program and source holding counters, timers and strings, kept as they were put.
package com.amazon.client.metrics.thirdparty;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricEvent {
    private final String mProgram;
    private final String mSource;
    private final Map<String, Double> mCounters = new LinkedHashMap<>();
    private final Map<String, Double> mTimers = new LinkedHashMap<>();
    private final Map<String, String> mStrings = new LinkedHashMap<>();

    MetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    public synchronized void addCounter(String name, double value) {
        mCounters.put(name, value);
    }

    public synchronized void incrementCounter(String name, double value) {
        Double old = mCounters.get(name);
        mCounters.put(name, (old == null ? 0 : old) + value);
    }

    public synchronized void addTimer(String name, double milliseconds) {
        mTimers.put(name, milliseconds);
    }

    public synchronized void addString(String name, String value) {
        mStrings.put(name, value);
    }

    public String getProgram() {
        return mProgram;
    }

    public String getSource() {
        return mSource;
    }

    public synchronized Map<String, Double> getCounters() {
        return new LinkedHashMap<>(mCounters);
    }

    public synchronized Map<String, Double> getTimers() {
        return new LinkedHashMap<>(mTimers);
    }

    public synchronized Map<String, String> getStrings() {
        return new LinkedHashMap<>(mStrings);
    }
}
