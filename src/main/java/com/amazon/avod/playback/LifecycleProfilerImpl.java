/*
 * Times named lifecycle phases with stopwatches held in a concurrent map and reports them as one
 * QOS information metric. start creates a running stopwatch for each name and end stops it.
 * reportMetric then serializes every timer into comma-joined "name:millis" entries sorted by name,
 * and clears the map. initialize must supply a reporter before reportMetric is called, or its null
 * check throws.
 */
package com.amazon.avod.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * <p>
 * Implementation of LifecycleProfiler interface that reports lifecycle timings as a QOS
 * information metric. Clients should be sure to initialize before sending any metrics.
 * <p>
 */
public class LifecycleProfilerImpl implements LifecycleProfiler {
    /**
     * Keyed by timer name. Entries stay until reportMetric clears them, so a name can be started
     * again only after a report.
     */
    private final ConcurrentMap<String, Stopwatch> mTimerMap = Maps.newConcurrentMap();
    private PlaybackEventReporter mPlaybackEventReporter;

    protected LifecycleProfilerImpl() {
    }

    @Override
    public void initialize(@Nonnull final PlaybackEventReporter playbackEventReporter) {
        this.mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter,
                "playbackEventReporter");
    }

    @Override
    public void start(final String timerName) {
        // A second start for the same name is ignored with a warning, so the first start time is
        // kept.
        if (this.mTimerMap.keySet().contains(timerName)) {
            DLog.warnf("mTimerMap already contains %s", timerName);
            return;
        }

        final Stopwatch timer = Stopwatch.createStarted(Tickers.androidTicker());
        this.mTimerMap.put(timerName, timer);
    }

    @Override
    public void end(final String timerName) {
        final Stopwatch currentTimer = this.mTimerMap.get(timerName);
        if (currentTimer != null) {
            // Stopping only a running stopwatch means the first end call fixes the elapsed time
            // and repeated calls change nothing.
            if (currentTimer.isRunning()) {
                currentTimer.stop();
            }
        } else {
            DLog.warnf("mTimerMap does not contain %s", timerName);
        }
    }


    /** Returns formatted string of timing traces, sorted by key.
     * Timers that are still running are reported as "Invalid".
     */
    private String serializeTracesToNoteField() {
        final List<String> serializedList = new ArrayList<>(mTimerMap.size());
        for (final Map.Entry<String, Stopwatch> entry : mTimerMap.entrySet()) {
            final String timerName = entry.getKey();
            final Stopwatch timer = entry.getValue();

            // For example, a stopped timer "load" at 250 ms gives "load:250", and a timer that was
            // never ended gives "load:Invalid".
            serializedList.add(String.format("%s:%s", timerName,
                    (timer.isRunning() ? "Invalid" : Long.toString(timer.elapsed(TimeUnit.MILLISECONDS)))));
        }

        // Each string begins with its timer name, so sorting orders the entries by name regardless
        // of map iteration order.
        Collections.sort(serializedList);
        return Joiner.on(",").useForNull("").join(serializedList);
    }

    @Override
    public void reportMetric() {
        Preconditions.checkNotNull(this.mPlaybackEventReporter,
                "Must initialize LifecycleProfiler with a valid event reporter" +
                " before calling reportMetric()");

        this.mPlaybackEventReporter.reportMetric(QOSEventName.Information.toString(),
                "PlayersTTFFTraces",
                TimeSpan.ZERO,
                serializeTracesToNoteField(),
                null);
        // Clearing after the report lets later start calls reuse the same names.
        this.mTimerMap.clear();
    }
}
