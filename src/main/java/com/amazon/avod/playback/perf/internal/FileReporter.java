package com.amazon.avod.playback.perf.internal;

import android.content.Context;
import android.os.Environment;

import com.amazon.avod.playback.perf.CounterMetric;
import com.amazon.avod.playback.perf.Extra;
import com.amazon.avod.playback.perf.Marker;
import com.amazon.avod.playback.perf.TimerMetric;
import com.amazon.avod.playback.util.DLog;
import com.amazon.avod.playback.util.QALog;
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
 * This class writes profiler data to a file in CSV format. Since file I/O is not allowed on the
 * main application thread, this class buffers data as it comes in from the main thread into a
 * memory buffer. Writing to disk is done upon a call to stop capturing.
 */
public final class FileReporter implements ProfilerListener {

    /**
     * Each flush overwrites the file, so it holds only the data from the latest flush.
     */
    private static final boolean APPEND_TO_FILE = false;
    
    private static final String FILE_NAME = "aavpProfiler.csv";
    private static final int INITIAL_PERF_ENTRY_SIZE = 256;

    /**
     * {@link #SAVE_LOCATION} is where the saved data is saved to. The given path is a suggestion.
     * If you want to be able to write to the location, then this save location requires that the
     * {@link android.Manifest.permission#WRITE_EXTERNAL_STORAGE} permission to be requested by this
     * application.
     */
    private static String SAVE_LOCATION = 
            Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator
                    + FILE_NAME;
    
    /**
     * Settings are read once when the class loads. Later changes to the buffer size do not affect
     * existing queues.
     */
    private static final QASettings QA_SETTINGS = QASettings.getInstance();
    
    /**
     * {@link #MEMORY_STORAGE_MAX_SIZE} is the maximum size of the storage buffers used in to hold
     * data samples as they come in from the main thread, after which the oldest elements will begin
     * to fall out of the buffer in first in first out (FIFO). Make sure that when editing this
     * number that the size of the memory buffer stays small enough that we don't cause
     * OutOfMemoryExceptions.
     */
    private static final int MEMORY_STORAGE_MAX_SIZE = QA_SETTINGS.getMemoryBufferMaxSize();
    
    /**
     * The {@link FileReporter} must beware {@link java.lang.OutOfMemoryError} when buffering data.
     * In the case this occurs the EvictingQueue will cause data to go from this {@link FileReporter}
     * object.
     * 
     * @see EvictingQueue
     */
    private final Collection<Object> mMemoryStorage =
            Collections.synchronizedCollection(
                    EvictingQueue.<Object>create(MEMORY_STORAGE_MAX_SIZE));
    
    /**
     * If this reporter hits the size limit defined by {@link #MEMORY_STORAGE_MAX_SIZE} we want to
     * log it once, so using this we'll know when we've hit the limit an terminate further logging
     * about it.
     */
    private AtomicBoolean mHasHitMemoryStorageSizeLimit = new AtomicBoolean(false);

    @Override
    public void onProfilerStart() {
        DLog.logf("Starting file logging...");
    }
    
    @Override
    public void onProfilerStop(@Nullable final Context context) {
        flush(context);
        // The flag is cleared so that the next profiling session can report the size limit once
        // again.
        mHasHitMemoryStorageSizeLimit.set(false);
        DLog.logf("Stopping file logging...");
    }
    
	@Override
    public void onTimerMetric(final TimerMetric metric) {
	    // Metrics with an empty type list means they are top level and should not be logged.
	    if (metric.getTypeList().isEmpty()) {
	        return;
	    }
		mMemoryStorage.add(new MetricRecord(metric));
    }
    
    @Override
    public void onCounterMetric(final CounterMetric metric) {
        // Metrics with an empty type list means they are top level and should not be logged.
        if (metric.getTypeList().isEmpty()) {
            return;
        }
        mMemoryStorage.add(new CounterRecord(metric));
	}
	
	@Override
    public void onMarker(final Marker marker, final Extra extra) {
    }
	
	@Override
    public void onTraceBegin(final Trace trace) {
    }
	
	@Override
    public void onTraceEnd(final Trace trace) {
		//Check size of memory and write that we have broke limit.
		if ((mMemoryStorage.size() >= MEMORY_STORAGE_MAX_SIZE)
		        && mHasHitMemoryStorageSizeLimit.compareAndSet(false, true)) {
		    QALog.newQALog(QALog.QAEvent.PROFILER_FILE_REPORTER_OOM).send();
		    DLog.warnf("Memory storage maximum size reached while profiling enabled");
		}
		
		// At full capacity, this add evicts the oldest buffered entry.
		mMemoryStorage.add(trace);
    }
	
    /**
     * Flushes the data buffer to file, clearing the buffer in the process. If writing to the
     * default location fails, the application data directory is tried instead.
     */
    private void flush(@Nullable final Context context) {
        final File defaultSaveLocation = new File(SAVE_LOCATION);
        
        // The fallback needs a non-null Context. If both locations fail, or no Context is given,
        // the data stays buffered until the next flush.
        if (!flushToFile(defaultSaveLocation)) {
            if (context != null) {
                DLog.warnf(
                        "Could not save trace information to default location, "
                        + "trying fallback location in application data directory");
                // The application files directory needs no external storage permission.
                final File fallbackSaveLocation = new File(context.getFilesDir(), FILE_NAME);
                flushToFile(fallbackSaveLocation);
            }
        }
    }
    
    /**
     * Creates a writer for the given file and writes the memory buffer to disk after
     * converting all of the data to CSV strings using a {@link StringBuilder} to efficiently
     * create those serializations.
     */
    private boolean flushToFile(@Nonnull final File file) {
        DLog.logf("Saving metrics to: %s", file.getAbsoluteFile());
        
        try {
            final Writer writer =
                    new OutputStreamWriter(new FileOutputStream(file, APPEND_TO_FILE),
                                           "UTF-8");
            
            final StringBuilder builder = new StringBuilder(INITIAL_PERF_ENTRY_SIZE);
            // The lock on the synchronized wrapper must be held while iterating, because its
            // iterator is not synchronized. Holding it also blocks concurrent adds during the
            // write.
            synchronized (mMemoryStorage) {
                for (final Object perfEntry : mMemoryStorage) {
                    // One builder is reused for every entry and must be emptied before each
                    // serialization.
                    builder.setLength(0);
                    final String perfEntryCsv = getCsvForPerfEntry(perfEntry, builder);
                    if (perfEntryCsv.length() > 0 ) {
                        writer.write(perfEntryCsv);
                    }
                }
                // The buffer is cleared only after every entry has been written. If an IOException
                // occurs partway, the buffer is kept, so the fallback location receives all
                // entries again.
                mMemoryStorage.clear();
            }
            
            writer.flush();
            writer.close();
            
            return true;
        } catch (final IOException e) {
            DLog.exceptionf(e);
            
            return false;
        }
    }

    private static String getCsvForPerfEntry(final Object perfEntry,
                                             final StringBuilder builder) {
        if (perfEntry instanceof MetricRecord) {
            return metricToCsv(MetricRecord.class.cast(perfEntry), builder);
        } else if (perfEntry instanceof CounterRecord) {
            return counterToCsv(CounterRecord.class.cast(perfEntry), builder);
        } else if (perfEntry instanceof Trace) {
            return traceToCsv(Trace.class.cast(perfEntry), builder);
        } else {
            // Only MetricRecord, CounterRecord and Trace are ever added. This exception is not an
            // IOException, so it escapes flush with the buffer left uncleared.
            throw new IllegalStateException("Unexpected perf entry object found in the memory "
                                            + "storage; cannot create a csv representation of it.");
        }
    }
    
    /**
     * Serializes a {@link MetricRecord} to a string of comma separated values.
     */
    private static String metricToCsv(final MetricRecord record, final StringBuilder builder) {
        builder.append("metric");
        builder.append(",");
        builder.append(record.name);
        // The name and type share one column. For example, a metric named foo produces
        // "metric,foo:Metric,1000,450".
        builder.append(":");
        builder.append(record.type);
        builder.append(",");
        builder.append(record.startTimeMillis);
        builder.append(",");
        builder.append(record.durationMillis);
        builder.append("\n");
        return builder.toString();
    }
    
    /**
     * Serializes a {@link CounterRecord} to a string of comma separated values.
     */
    private static String counterToCsv(final CounterRecord record, final StringBuilder builder) {
        builder.append("counter");
        builder.append(",");
        builder.append(record.name);
        builder.append(":");
        builder.append(record.type);
        builder.append(",");
        builder.append(record.incrementValue);
        builder.append("\n");
        return builder.toString();
    }
    
    /**
     * Serializes a {@link Trace} to a string of comma separated values.
     */
    private static String traceToCsv(final Trace trace, final StringBuilder builder) {
        builder.append("trace");
        builder.append(",");
        // Trace names are quoted because formatted names may contain commas. Metric and counter
        // names are written unquoted.
        builder.append("\"");
        builder.append(trace.getName());
        builder.append("\"");
        builder.append(",");
        builder.append(trace.getKey().getThreadName());
        builder.append(",");
        builder.append(trace.getKey().getThreadId());
        builder.append(",");
        builder.append(trace.getStartTime());
        builder.append(",");
        builder.append(trace.getDuration());
        builder.append("\n");
        return builder.toString();
    }
	
    /**
     * Used to flatten the data already collected by {@link TimerMetric} objects.
     */
	private static class MetricRecord {
	    private final String name;
	    private final String type;
	    private final long startTimeMillis;
	    private final long durationMillis;

	    private MetricRecord(@Nonnull final TimerMetric metric) {
	        this.name = metric.getName();
	        this.startTimeMillis = metric.getStartTimeMillis();
	        this.durationMillis = metric.getDurationMillis();

	        // Only the most specific type of the type hierarchy is exported.
	        final ImmutableList<String> typeList = metric.getTypeList();
	        // The last element is the most specific type. For example, ["Metric"] yields "Metric".
	        this.type = typeList.get(typeList.size() - 1);
	    }
	}
	
	/**
	 * Used to flatten the data already collected by {@link CounterMetric} objects.
	 */
    private static class CounterRecord {
        private final String name;
        private final String type;
        private final long incrementValue;

	    private CounterRecord(@Nonnull final CounterMetric metric) {
	        this.name = metric.getName();
	        this.incrementValue = metric.getIncrementValue();

	        // Only the most specific type of the type hierarchy is exported.
	        final ImmutableList<String> typeList = metric.getTypeList();
	        this.type = typeList.get(typeList.size() - 1);
	    }
    }
}
