/*
 * Buffers timer metrics, counter metrics and finished traces in a bounded in-memory queue while
 * profiling runs, then writes them as CSV lines when the profiler stops. Each callback adds one
 * record. onProfilerStop calls flush, which tries external storage first and, if that fails and a
 * Context is given, the app's files directory. The buffer is shared across threads through a
 * synchronized wrapper. A flag keeps the full-buffer event to at most once per session and is
 * reset after each flush.
 */
package com.amazon.avod.perf.internal;

import android.content.Context;
import android.os.Environment;

import com.amazon.avod.perf.CounterMetric;
import com.amazon.avod.perf.Extra;
import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.TimerMetric;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reports metrics to a file on the file system.
 */
public final class FileReporter implements ProfilerListener {
    // The file is written to the root of external storage, e.g. "adb pull sdcard/aivProfiler.csv" after collecting metrics.
    private static final String FILE_NAME = "aivProfiler.csv";
    /**
     * Resolved once when the class loads, from the external storage root at that moment.
     */
    private static String SAVE_LOCATION = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + FILE_NAME;
    /**
     * False makes each opened file start empty, so a successful flush replaces its earlier
     * content.
     */
    private static final boolean APPEND_TO_FILE = false;
    private static final QASettings QA_SETTINGS = QASettings.getInstance();

    private static final int INITIAL_PERF_ENTRY_SIZE = 256;
    // Bounded in-memory buffer; the oldest entries are evicted once the maximum size is reached.
    private static final int MEMORY_STORAGE_MAX_SIZE = QA_SETTINGS.getMemoryBufferMaxSize();
    /**
     * Holds MetricRecord, CounterRecord and Trace objects in arrival order; adding to a full queue
     * evicts the oldest, so long sessions keep only the most recent entries.
     */
    private final Collection<Object> mMemoryStorage = Collections.synchronizedCollection( EvictingQueue.create(MEMORY_STORAGE_MAX_SIZE) );
    /**
     * Set the first time a trace arrives while the buffer is full and cleared in onProfilerStop,
     * so the QA event and warning fire once per session.
     */
    private AtomicBoolean mHasHitMemoryStorageSizeLimit = new AtomicBoolean(false);

    @Override
    public void onTraceBegin(@SuppressWarnings("unused") final Trace t) {
       // Traces are only recorded once they end.
    }

    @Override
    public void onProfilerStart() {
        DLog.logf("Starting file logging...");
    }

    @Override
    public void onProfilerStop(@Nullable final Context context) {
        flush(context);
        // Reset after flushing so the next profiling session can report a full buffer again.
        mHasHitMemoryStorageSizeLimit.set(false);
        DLog.logf("Stopping file logging...");
    }

    @Override
    public void onTimerMetric(final TimerMetric metric) {
        // Metrics with no types are skipped because MetricRecord reads the last type, and an empty
        // list would throw there.
        if (metric.getTypeList().isEmpty()) {
            return;
        }
        mMemoryStorage.add(new MetricRecord(metric));
    }

    @Override
    public void onCounterMetric(final CounterMetric counterMetric) {
        if (counterMetric.getTypeList().isEmpty()) {
            return;
        }
        mMemoryStorage.add(new CounterRecord(counterMetric));
    }

    @Override
    public void onMarker(@Nonnull final Marker marker, @Nullable final Extra extra) {
        // nothing to do here
    }

    @Override
    public void onTraceEnd(final Trace trace) {
        // Checked before adding: a size at the limit means this add evicts the oldest entry, and
        // compareAndSet lets only one thread send the event. Only trace ends run this check.
        if (mMemoryStorage.size() >= MEMORY_STORAGE_MAX_SIZE &&
            mHasHitMemoryStorageSizeLimit.compareAndSet(false, true)) {
            QALog.newQALog(QALog.QAEvent.PROFILER_FILE_REPORTER_OOM).send();
            DLog.warnf("Memory storage maximum size reached while profiling enabled");
        }
        mMemoryStorage.add(trace);
    }

    private void flush(@Nullable final Context context) {
        final File primaryLocation = new File(SAVE_LOCATION);
        // An IOException while writing skips the clear, so the fallback still has every buffered
        // entry to write.
        if (!flushToFile(primaryLocation)) {
            // Without a context there is no fallback location, so the attempt above is the only one.
            if (context != null) {
                // Unable to save in the default location. Try falling back to application data.
                DLog.warnf("Could not save trace information to default location, trying fallback location in application data directory");
                // The fallback's result is ignored; if it also fails, the entries stay in memory
                // until the next flush or until they are evicted.
                flushToFile(new File(context.getFilesDir(), FILE_NAME));
            }
        }
    }

    private boolean flushToFile(@Nonnull final File file) {
        DLog.logf("Saving metrics to: %s", file.getAbsoluteFile());
        try {
            // Opening with append off truncates an existing file. An opening failure throws an
            // IOException, which is caught below and returns false.
            final Writer writer = new OutputStreamWriter(new FileOutputStream(file, APPEND_TO_FILE), "UTF-8");

            // Make the buffer a reasonable estimated initial size to avoid doing an excessive amount of doublings of the size of the buffer.
            final StringBuilder builder = new StringBuilder(INITIAL_PERF_ENTRY_SIZE);
            // Iterating a synchronized collection must be guarded by its own lock.
            synchronized (mMemoryStorage) {
                for (final Object item : mMemoryStorage) {
                    // Empties the shared builder so each entry's CSV line starts fresh.
                    builder.setLength(0);
                    final String performanceEntryCsv = getCsvForPerfEntry(item, builder);
                    if (performanceEntryCsv.length() > 0) {
                        writer.write(performanceEntryCsv);
                    }
                }

                // Clear once iteration is (successfully) complete.
                mMemoryStorage.clear();
            }

            writer.flush();
            writer.close();
            return true;
        } catch (final IOException ioError) {
            DLog.exceptionf(ioError, "Failed to save metrics");
            return false;
        }
    }

    /**
     * Picks the formatter by runtime type. Any other object throws IllegalStateException, which
     * the IOException handler in flushToFile does not catch.
     */
    private static String getCsvForPerfEntry(final Object entry, final StringBuilder builder) {
        if (entry instanceof MetricRecord) {
            return metricToCsv(MetricRecord.class.cast(entry), builder);
        } else if (entry instanceof CounterRecord) { 
            return counterToCsv(CounterRecord.class.cast(entry), builder);
        } else if (entry instanceof Trace) {
            return traceToCsv(Trace.class.cast(entry), builder);
        }
        throw new IllegalStateException("Unexpected perf entry object found in the memory storage; cannot create a csv representation of it.");
    }

    private static String metricToCsv(final MetricRecord metric, final StringBuilder builder) {
        // Produces "metric,name:type,start,duration"; e.g. name "load", type "ui", start 1000 and
        // duration 250 give "metric,load:ui,1000,250".
        builder.append("metric").append(",");
        builder.append(metric.name).append(":").append(metric.type).append(",");
        builder.append(metric.startTimeMillis).append(",");
        builder.append(metric.durationMillis).append("\n");
        return builder.toString();
    }

    private static String counterToCsv(final CounterRecord counter, final StringBuilder builder) {
        // Produces "counter,name:type,increment", e.g. "counter,clicks:ui,1" for an increment of
        // 1.
        builder.append("counter").append(",");
        builder.append(counter.name).append(":").append(counter.type).append(",");
        builder.append(counter.incrementValue).append("\n");
        return builder.toString();
    }

    private static String traceToCsv(final Trace trace, final StringBuilder builder) {
        builder.append("trace").append(",");
        // Only the formatted trace name is wrapped in quotes; thread name, thread id, start time
        // and duration follow unquoted.
        builder.append("\"").append(trace.getName()).append("\"").append(",");
        builder.append(trace.getKey().getThreadName()).append(",");
        builder.append(trace.getKey().getThreadId()).append(",");
        builder.append(trace.getStartTime()).append(",");
        builder.append(trace.getDuration()).append("\n");
        return builder.toString();
    }

    /**
     * Copy of a TimerMetric's values taken when it arrives; the buffer holds this record, not the
     * metric object.
     */
    private static class MetricRecord {
        private final String name;
        private final long startTimeMillis;
        private final long durationMillis;
        private final String type;

        private MetricRecord(@Nonnull final TimerMetric metric) {
            this.name = metric.getName();
            this.startTimeMillis = metric.getStartTimeMillis();
            this.durationMillis = metric.getDurationMillis();
            final ImmutableList<String> typeList = metric.getTypeList();
            // Only the last type is kept, so types ["a", "b"] store "b"; the list must not be
            // empty.
            this.type = typeList.get(typeList.size() - 1);
        }
    }
    
    private static class CounterRecord {
        private final String name;
        private final long incrementValue;
        private final String type;

        private CounterRecord(@Nonnull final CounterMetric metric) {
            this.name = metric.getName();
            this.incrementValue = metric.getIncrementValue();
            final ImmutableList<String> typeList = metric.getTypeList();
            // Keeps the last type only, as in MetricRecord; onCounterMetric ensures the list is
            // non-empty.
            this.type = typeList.get(typeList.size() - 1);
        }
    }
}
