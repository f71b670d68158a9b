package com.amazon.avod.playback.perf;

import android.content.Context;
import android.os.SystemClock;

import com.amazon.avod.playback.metrics.pmet.EnumeratedCounterMetricTemplate;
import com.amazon.avod.playback.metrics.pmet.MetricParameter;
import com.amazon.avod.playback.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.playback.perf.internal.FileReporter;
import com.amazon.avod.playback.perf.internal.LogcatReporter;
import com.amazon.avod.playback.perf.internal.ProfilerListener;
import com.amazon.avod.playback.perf.internal.QASettings;
import com.amazon.avod.playback.perf.internal.SystraceReporter;
import com.amazon.avod.playback.perf.internal.Trace;
import com.amazon.avod.playback.perf.internal.VisibleProfilerListener;
import com.amazon.avod.playback.util.QALog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Used by developers to collect various {@link Metric} type timings
 * and counter metrics.
 *
 * Developers may use this within code to perform both coarse-grained
 * and fine-grained timings.
 *
 *  All timing values are in milliseconds.  Granularity of the UEI for Profiler depends
 *  on the granularity of SystemClock.elapsedRealtime.  There is no guarantee less than
 *  that value will be non-zero.
 *
 *
 *
 * @see QASettings
 */
public final class Profiler {

    /** Singleton reference to {@link QASettings}. */
    private static final QASettings QA_SETTINGS = QASettings.getInstance();

    /** The trace level to apply to traces. */
    private static final int TRACE_LEVEL = QA_SETTINGS.getTraceLevel();

    /** True to enable file logging of traces and metrics. */
    private static final boolean FILE_LOGGING = QA_SETTINGS.isPerfLoggingEnabled();

    /** True to enable lazy formatting of trace strings. */
    private static final boolean LAZY_FORMATTING = QA_SETTINGS.isLazyFormattingEnabled();

    /** The marker that last occurred.  This can be used to for condition tracking. */
    static Marker mCurrentMarker;

    /** The last extra information represented with the marker. */
    static Extra mCurrentExtra;

    /** True if metrics are being recorded, false otherwise. */
    private static volatile boolean mIsRecording = false;

    /** Time, relative to SystemClock.elapsedRealtime, of start. */
    private static volatile long mRecordingStartTime;

    /** A list of active metrics being monitored. */
    private static final List<MarkerMetric> mMetrics = Lists.newLinkedList();

    /** A list of active traces that have begun. */
    private static final Map<TraceKey, Trace> mTraces = Maps.newConcurrentMap();

    /** List of {@link ProfilerListener}s that get notified of profiling events. */
    private static volatile List<ProfilerListener> mProfilerListeners = Collections.emptyList();

    /** Indicates whether initialize() was called, used to ensure it is called once. */
    private static final AtomicBoolean mInitializedCalled = new AtomicBoolean(false);

    /** Indicates whether DCM initialization was called. */
    private static final AtomicBoolean mInitializedDcmCalled = new AtomicBoolean(false);

    /** Indicates whether initialization has been called. */
    private static final AtomicBoolean mReadyToEmitMetrics = new AtomicBoolean(false);

    /**
     * Starts {@link Profiler} tracing.
     */
    public static synchronized void start() {
        // Delegate to overloaded method with start time of SystemCloc.elapsedRealtime
        start(SystemClock.elapsedRealtime());
    }

    /**
     * Starts {@link Profiler} tracing.
     *
     * @param   startTimeMillis The time (in millis) that this instance of the perf logging is
     *                          starting.
     */
    public static synchronized void start(final long startTimeMillis) {
        // Both fields are volatile and the start time is written first, so a thread that sees
        // mIsRecording true also sees the new start time.
        mRecordingStartTime = startTimeMillis;
        mIsRecording = true;
        // Listeners stay empty until initialize or initializeForTesting, so a start before either
        // notifies no one.
        for (final ProfilerListener listener : mProfilerListeners) {
            listener.onProfilerStart();
        }

        QALog.newQALog(QALog.QAEvent.PROFILER_STARTED).send();
    }

    /**
     * Stops {@link Profiler} tracing.
     *
     * @deprecated  in favor of stop(Context context)
     */
    @Deprecated
    public static synchronized void stop() {
        // Listeners receive a null context from this overload.
        stop(null);
    }

    /**
     * Stops {@link Profiler} tracing.
     *
     * @param   context The context that should be used to write traces (if necessary).
     */
    public static synchronized void stop(@Nullable final Context context) {
        // Cleared first, so reports arriving during shutdown are ignored.
        mIsRecording = false;

        // Close any open traces
        for (final Map.Entry<TraceKey, Trace> trace : mTraces.entrySet()) {
            final Trace t = trace.getValue();
            mTraces.remove(trace.getKey());
            // Open traces are closed against the recording start time, with no extra info.
            t.endPrematurely(null, mRecordingStartTime);

            // Notify listeners for that trace
            for (final ProfilerListener listener : mProfilerListeners) {
                // Every open trace gets onTraceEnd before any listener gets onProfilerStop.
                listener.onTraceEnd(t);
            }
        }

        // Notify listeners that we're done profiling
        for (final ProfilerListener listener : mProfilerListeners) {
            listener.onProfilerStop(context);
        }
        QALog.newQALog(QALog.QAEvent.PROFILER_STOPPED).send();
    }

    /**
     * Registers a {@link MarkerMetric} with the {@link Profiler}.
     *
     * @param   metrics the {@link MarkerMetric} to register with the {@link Profiler}.
     */
    public static synchronized void registerMetrics(final List<MarkerMetric> metrics) {
        // Appended without de-duplication; a metric registered twice is asked onMarker twice per
        // trigger.
        mMetrics.addAll(metrics);
    }

    /**
     * Clears registered {@link MarkerMetric}.
     */
    static synchronized void clearMetrics() {
        mMetrics.clear();
    }

    /**
     * Marks the start of an event with an id of type {@link Marker}.
     * All {@link Metric} that trigger off of this {@link Marker}
     * will be logged.
     *
     * @param   marker  the {@link Marker} event.
     */
    public static synchronized void trigger(final Marker marker) {
        // A null extra never matches Conditional.is(marker, extra) when that extra is non-null.
        trigger(marker, null);
    }

    /**
     * Marks the start of an event with an id of type {@link Marker}.
     * All {@link Metric} that trigger off of this {@link Marker}
     * will be logged.
     *
     * @param   marker  the type of event that this represents.
     * @param   extra   extra {@link Marker} state.
     */
    public static synchronized void trigger(final Marker marker, final Extra extra) {
        // Update marker/extra state
        mCurrentMarker = marker;
        // Marker state is updated even when not recording, so conditionals keep tracking markers
        // between start and stop.
        mCurrentExtra = extra;

        if (mIsRecording) {
            // Log the appropriate markers
            for (final ProfilerListener listener : mProfilerListeners) {
                // Only listeners are gated on recording; the metrics below are still checked.
                listener.onMarker(mCurrentMarker, mCurrentExtra);
            }
        }

        // Check all recording metrics for triggering
        for (final MarkerMetric activeMetric : mMetrics) {
            // Metric  has been triggered
            if (activeMetric.onMarker()) {
                // A metric that triggers while not recording is discarded: it is reset below
                // without being reported.
                if (mIsRecording) {
                    // If the metric has triggered, also perform validation
                    verifyInitialized();
                    reportMetric(activeMetric);
                }
                // The reset follows reporting, so the next marker starts the metric's conditions
                // afresh.
                activeMetric.reset();
            }
        }
    }

    /**
     * Reports the provided {@link Metric}, if it was created via Profiler.
     *
     * @param   metric  the {@link Metric} to add.
     */
    private static synchronized void reportMetric(final MarkerMetric metric) {
        // Check to see what type of metric was created
        if (metric instanceof TimerMetric) {
            // TimerMetric is tested first, so a metric implementing both interfaces is reported
            // only as a timer.
            reportTimerMetric((TimerMetric) metric);
        } else if (metric instanceof CounterMetric) {
            reportCounterMetric((CounterMetric) metric);
        } else {
            // Reached when a registered MarkerMetric is neither a timer nor a counter; the
            // exception surfaces from trigger.
            throw new IllegalArgumentException("Metric type is invalid.");
        }
    }

    /**
     * Reports a simple {@link TimerMetric}.
     *
     * If the data logger has been properly initialized, this metric and its results will be recorded.
     *
     * @param   metric  the {@link TimerMetric}.
     */
    public static synchronized void reportTimerMetric(final TimerMetric metric) {
        // Not recording makes this a silent no-op, so initialization is checked only while
        // recording.
        if(mIsRecording) {
            verifyInitialized();
            for (final ProfilerListener listener : mProfilerListeners) {
                listener.onTimerMetric(metric);
            }
        }
    }

    /**
     * Reports a simple {@link CounterMetric}.
     *
     * If the data logger has been properly initialized, this counter increment and its result will be recorded.
     *
     * @param   metric  the {@link CounterMetric}.
     * @deprecated
     */
    @Deprecated
    public static synchronized void reportCounterMetric(final CounterMetric metric) {
        if (mIsRecording) {
            verifyInitialized();
            for (final ProfilerListener listener : mProfilerListeners) {
                listener.onCounterMetric(metric);
            }
        }
    }

    public static synchronized void reportCounterWithoutParameters(@Nonnull final EnumeratedCounterMetricTemplate enumeratedCounterMetricTemplate) {
        // Empty name and value parameter lists are passed to the template.
        reportCounterWithParameters(enumeratedCounterMetricTemplate, ImmutableList.of(), ImmutableList.of());
    }

    public static synchronized void reportCounterWithNameParameters(@Nonnull final EnumeratedCounterMetricTemplate enumeratedCounterMetricTemplate, @Nonnull final ImmutableList<MetricParameter> nameParameters) {
        reportCounterWithParameters(enumeratedCounterMetricTemplate, nameParameters, ImmutableList.of());
    }

    public static synchronized void reportCounterWithValueParameters(
            @Nonnull final EnumeratedCounterMetricTemplate enumeratedCounterMetricTemplate,
            @Nonnull final ImmutableList<ImmutableList<MetricParameter>> valueParametersList) {
        reportCounterWithParameters(enumeratedCounterMetricTemplate, ImmutableList.of(), valueParametersList);
    }

    public static synchronized void reportCounterWithParameters(
            @Nonnull final EnumeratedCounterMetricTemplate enumeratedCounterMetricTemplate,
            @Nonnull final ImmutableList<MetricParameter> nameParameters,
            @Nonnull final ImmutableList<ImmutableList<MetricParameter>> valueParametersList) {
        Preconditions.checkNotNull(enumeratedCounterMetricTemplate, "metric");
        Preconditions.checkNotNull(nameParameters, "nameParameters");
        Preconditions.checkNotNull(valueParametersList, "valueParameters");
        // The template's formatted counter is reported through the same path as a validated
        // counter.
        reportCounter(enumeratedCounterMetricTemplate.format(nameParameters, valueParametersList));
    }

    public static synchronized void reportCounterFromValidatedCounterMetric(@Nonnull final ValidatedCounterMetric validatedCounterMetric) {
        Preconditions.checkNotNull(validatedCounterMetric, "metric");
        reportCounter(validatedCounterMetric);
    }

    private static synchronized void reportCounter(@Nonnull final CounterMetric counterMetric) {
        // A null counter throws even when not recording, before the recording check.
        Preconditions.checkNotNull(counterMetric, "metric");
        if (mIsRecording) {
            verifyInitialized();
            for (final ProfilerListener listener : mProfilerListeners) {
                listener.onCounterMetric(counterMetric);
            }
        }
    }

    /**
     * Reports a simple counter increment.
     *
     * If the data logger has been properly initialized, this counter increment and its result will be recorded.
     *
     * @param   counterName  the name of the counter to increment.
     * @deprecated
     */
    @Deprecated
    public static synchronized void incrementCounter(final String counterName) {
        // Checking here skips building the SimpleCounterMetric when not recording.
        if (mIsRecording) {
            verifyInitialized();
            reportCounterMetric(new SimpleCounterMetric(counterName));
        }
    }

    /**
     * Verifies initialization has occurred prior to calling into the metric listener.  This will throw
     * a RuntimeException if initialization has not yet occurred.
     */
    private static void verifyInitialized() {
        // Only initialize and initializeForTesting set this flag.
        if (!mReadyToEmitMetrics.get()) {
            throw new RuntimeException("Profiler not initialized");
        }
    }

    /**
     * Represents the various levels of tracing acceptable within the profiling subsystem.
     *
     * These representations allow a set of logging statements to be skipped.  Deeper logging
     * levels represent logging statements that emit lower priority log messages.  If a trace level
     * is {@link #TMI}, all trace logs will be emitted.  If the trace level is {@link #DEBUG}, the
     * {@link #TMI} and {@link #VERBOSE} statements will be skipped.
     *
     * The levels are represented in increasing level of detail (i.e. {@link #CRITICAL} has less information
     * and is a high-level log lines).
     */
    public enum TraceLevel {
        /** Critical trace information. */
        CRITICAL(1), // Important, top-level trace information

        /** Informative trace information. */
        INFO(2), // Informative trace information

        /** Debugging trace information. */
        DEBUG(3), // Debugging trace information

        /** Verbose trace information/  */
        VERBOSE(4), // More verbose trace information

        /** Way too much trace information. */
        TMI(100) // Way too much information
        ;

        /** An integral value representing the trace level. */
        final int mTraceLvl;

        /**
         * Creates a new {@link TraceLevel}.
         *
         * @param   traceLvl    the integral trace level.
         */
        private TraceLevel(final int traceLvl) {
            // Lower values mean less detail. A level is enabled when its value is at most the
            // configured trace level. With 3, CRITICAL, INFO and DEBUG run; VERBOSE (4) and TMI
            // (100) are skipped. Any setting from 4 to 99 enables VERBOSE but not TMI, and 0 or
            // below disables every level.
            mTraceLvl = traceLvl;
        }
    }

    /**
     * Begins a {@link Trace}.  The {@link Trace} should be explicitly ended.  Note that the string can be arbitrarily long.
     * However, formatting a particular {@link String} is very expensive for various reasons.  Instead, using the String.Format
     * style allows {@link TraceLevel} to avoid this very expensive hidden cost.  Concatenating {@link String} via "+" for
     * logging is very expensive.
     *
     * @param   traceLevel  the level of tracing for this {@link Trace}.
     * @param   tag         the tag to associate with {@link Trace}.
     * @return              a {@link TraceKey} used to {@link #endTrace(TraceKey, String)} or {@link #cancelTrace(TraceKey)}.  The
     *                      keys returned may be null but are guaranteed non-null if {@link QASettings#getTraceLevel()} =
     *                      {@link QASettings#PROFILE_ENABLED_INFO_LEVEL}.
     */
    @Nullable
    public static TraceKey beginTrace(@Nonnull final TraceLevel traceLevel, @Nullable final String tag) {
        // Short-circuit to avoid a function call
        if (traceLevel.mTraceLvl <= TRACE_LEVEL && tag != null ) {
            // A null tag gives a null key rather than an exception; endTrace and cancelTrace
            // ignore null keys.
            return beginTraceInternal(tag);
        } else {
            return null;
        }
    }

    /**
     * Begins a {@link Trace}.  The {@link Trace} should be explicitly ended.  Note that the string can be arbitrarily long.
     * However, formatting a particular {@link String} is very expensive for various reasons.  Instead, using the String.Format
     * style allows {@link TraceLevel} to avoid this very expensive hidden cost.  Concatenating {@link String} via "+" for
     * logging is very expensive.
     *
     * @param   traceLevel  the level of tracing for this {@link Trace}.
     * @param   tag         the tag to associate with {@link Trace}.
     * @param   arg1        the first argument for the format.
     * @return              a {@link TraceKey} used to {@link #endTrace(TraceKey, String)} or {@link #cancelTrace(TraceKey)}.  The
     *                      keys returned may be null but are guaranteed non-null if {@link QASettings#getTraceLevel()} =
     *                      {@link QASettings#PROFILE_ENABLED_INFO_LEVEL}.
     */
    @Nullable
    public static TraceKey beginTrace(@Nonnull final TraceLevel traceLevel, @Nullable final String tag, @Nullable final Object arg1) {
        // Short-circuit to avoid a function call
        if (traceLevel.mTraceLvl <= TRACE_LEVEL && tag != null ) {
            // The fixed-arity overloads allocate no varargs array when the level is disabled; the
            // array is built only after the check passes.
            return beginTraceInternal(tag, arg1);
        } else {
            return null;
        }
    }

    /**
     * Begins a {@link Trace}.  The {@link Trace} should be explicitly ended.  Note that the string can be arbitrarily long.
     * However, formatting a particular {@link String} is very expensive for various reasons.  Instead, using the String.Format
     * style allows {@link TraceLevel} to avoid this very expensive hidden cost.  Concatenating {@link String} via "+" for
     * logging is very expensive.
     *
     * @param   traceLevel  the level of tracing for this {@link Trace}.
     * @param   tag         the tag to associate with {@link Trace}.
     * @param   arg1        the first argument for the format.
     * @param   arg2        the second argument for the format.
     * @return              a {@link TraceKey} used to {@link #endTrace(TraceKey, String)} or {@link #cancelTrace(TraceKey)}.  The
     *                      keys returned may be null but are guaranteed non-null if {@link QASettings#getTraceLevel()} =
     *                      {@link QASettings#PROFILE_ENABLED_INFO_LEVEL}.
     */
    @Nullable
    public static TraceKey beginTrace(@Nonnull final TraceLevel traceLevel, @Nullable final String tag, @Nullable final Object arg1, @Nullable final Object arg2) {
        // Short-circuit to avoid a function call
        if (traceLevel.mTraceLvl <= TRACE_LEVEL && tag != null ) {
            return beginTraceInternal(tag, arg1, arg2);
        } else {
            return null;
        }
    }

    /**
     * Begins a {@link Trace}.  The {@link Trace} should be explicitly ended.  Note that the string can be arbitrarily long.
     * However, formatting a particular {@link String} is very expensive for various reasons.  Instead, using the String.Format
     * style allows {@link TraceLevel} to avoid this very expensive hidden cost.  Concatenating {@link String} via "+" for
     * logging is very expensive.
     *
     * @param   traceLevel  the level of tracing for this {@link Trace}.
     * @param   tag         the tag to associate with {@link Trace}.
     * @param   arg1        the first argument for the format.
     * @param   arg2        the second argument for the format.
     * @param   arg3        the third argument for the format.
     * @return              a {@link TraceKey} used to {@link #endTrace(TraceKey, String)} or {@link #cancelTrace(TraceKey)}.  The
     *                      keys returned may be null but are guaranteed non-null if {@link QASettings#getTraceLevel()} =
     *                      {@link QASettings#PROFILE_ENABLED_INFO_LEVEL}.
     */
    @Nullable
    public static TraceKey beginTrace(@Nonnull final TraceLevel traceLevel, @Nullable final String tag, @Nullable final Object arg1, @Nullable final Object arg2, @Nullable final Object arg3) {
        // Short-circuit to avoid a function call
        if (traceLevel.mTraceLvl <= TRACE_LEVEL && tag != null) {
            return beginTraceInternal(tag, arg1, arg2, arg3);
        } else {
            return null;
        }
    }

    /**
     * Begins a {@link Trace}.  The {@link Trace} should be explicitly ended.  Note that the string can be arbitrarily long.
     * However, formatting a particular {@link String} is very expensive for various reasons.  Instead, using the String.Format
     * style allows {@link TraceLevel} to avoid this very expensive hidden cost.  Concatenating {@link String} via "+" for
     * logging is very expensive.
     *
     * @param   traceLevel  the level of tracing for this {@link Trace}.
     * @param   tag         the tag to associate with {@link Trace}.
     * @param   arg1        the first argument for the format.
     * @param   arg2        the second argument for the format.
     * @param   arg3        the third argument for the format.
     * @param   arg4        the fourth argument for the format.
     * @return              a {@link TraceKey} used to {@link #endTrace(TraceKey, String)} or {@link #cancelTrace(TraceKey)}.  The
     *                      keys returned may be null but are guaranteed non-null if {@link QASettings#getTraceLevel()} =
     *                      {@link QASettings#PROFILE_ENABLED_INFO_LEVEL}.
     */
    @Nullable
    public static TraceKey beginTrace(@Nonnull final TraceLevel traceLevel, @Nullable final String tag, @Nullable final Object arg1, @Nullable final Object arg2, @Nullable final Object arg3, @Nullable final Object arg4) {
        // Short-circuit to avoid a function call
        if (traceLevel.mTraceLvl <= TRACE_LEVEL && tag != null) {
            return beginTraceInternal(tag, arg1, arg2, arg3, arg4);
        } else {
            return null;
        }
    }

    /**
     * Begins a {@link Trace}.  The {@link Trace} should be explicitly ended.  Note that the string can be arbitrarily long.
     * However, formatting a particular {@link String} is very expensive for various reasons.  Instead, using the String.Format
     * style allows {@link TraceLevel} to avoid this very expensive hidden cost.  Concatenating {@link String} via "+" for
     * logging is very expensive.
     *
     * @param   traceLevel  the level of tracing for this {@link Trace}.
     * @param   tag         the tag to associate with {@link Trace}.
     * @param   args        the arguments for the format.
     * @return              a {@link TraceKey} used to {@link #endTrace(TraceKey, String)} or {@link #cancelTrace(TraceKey)}.  The
     *                      keys returned may be null but are guaranteed non-null if {@link QASettings#getTraceLevel()} =
     *                      {@link QASettings#PROFILE_ENABLED_INFO_LEVEL}.
     */
    @Nullable
    public static TraceKey beginTrace(@Nonnull final TraceLevel traceLevel, @Nullable final String tag, @Nullable final Object... args) {
        // Short-circuit to avoid a function call
        if (traceLevel.mTraceLvl <= TRACE_LEVEL && tag != null) {
            // args may be null and is passed through as is.
            return beginTraceInternal(tag, args);
        } else {
            return null;
        }
    }

    /**
     * Begins a {@link Trace}.  The {@link Trace} should be explicitly ended.  Note that the string can be arbitrarily long.
     * However, formatting a particular {@link String} is very expensive for various reasons.  Instead, using the String.Format
     * style allows {@link TraceLevel} to avoid this very expensive hidden cost.  Concatenating {@link String} via "+" for
     * logging is very expensive.
     *
     * @param   traceLevel  the level of tracing for this {@link Trace}.
     * @param   tag         the tag to associate with {@link Trace}.
     * @param   thread      the {@link Thread} that this trace should be associated with.
     * @param   args        the format objects.  These should be declared final as they will be persisted.
     * @return              a {@link TraceKey} used to {@link #endTrace(TraceKey, String)} or {@link #cancelTrace(TraceKey)}.  The
     *                      keys returned may be null but are guaranteed non-null if {@link QASettings#getTraceLevel()} =
     *                      {@link QASettings#PROFILE_ENABLED_INFO_LEVEL}.
     */
    public static TraceKey beginTrace(@Nonnull final TraceLevel traceLevel, @Nonnull final Thread thread, final String tag, @Nullable final Object... args) {
        // Short-circuit to avoid a function call
        if (traceLevel.mTraceLvl <= TRACE_LEVEL && tag != null) {
            // The trace is keyed to the given thread instead of the calling thread.
            return beginTraceInternal(thread, tag, args);
        } else {
            return null;
        }
    }

    /**
     * Begins a {@link Trace} on the current thread.
     *
     * @param   tag         the tag to associate with {@link Trace}.
     * @param   args        the format objects.
     * @return              a {@link TraceKey} used to {@link #endTrace(TraceKey, String)} or {@link #cancelTrace(TraceKey)}.
     */
    private static TraceKey beginTraceInternal(@Nonnull final String tag, @Nullable final Object... args) {
        // Records the calling thread, so the trace key identifies the thread that began it.
        return beginTraceInternal(Thread.currentThread(), tag, args);
    }

    /**
     * Internal method for beginning a trace.
     *
     * @param   tag         the tag (format) for this trace.
     * @param   thread      the {@link Thread} that this trace should be associated with.
     * @param   args        the arguments for the format.
     * @return              the {@link TraceKey} of the new trace.
     */
    private static TraceKey beginTraceInternal(@Nonnull final Thread thread, @Nonnull String tag, @Nullable Object... args) {

        // With lazy formatting off, the tag is formatted now and args dropped: "load %s" with "x"
        // becomes "load x". A tag with no args is never formatted, so a '%' in it stays literal. A
        // format mismatch throws from beginTrace.
        if(!LAZY_FORMATTING && args != null && args.length != 0) {
            // Perform formatting if necessary; the arguments are consumed by the format
            tag = String.format(tag, args);
            args = null;
        }

        // Create a new trace
        final TraceKey key = new TraceKey(thread, tag, args);
        final Trace trace = new Trace(key);

        // Begin a new trace with the current trace key
        trace.begin();

        // Insert the trace
        mTraces.put(key, trace);

        // Notify listeners of a new trace
        if (mIsRecording) {
            // Traces begun while not recording are still stored and can be ended later, but
            // listeners are not told they began.
            for (final ProfilerListener listener : mProfilerListeners) {
                listener.onTraceBegin(trace);
            }
        }

        return key;
    }

    /**
     * Ends the {@link Trace} with the given {@link TraceKey}.
     *
     * @param   traceKey    the {@link TraceKey}.
     */
    public static void endTrace(@Nullable final TraceKey traceKey) {
        endTrace(traceKey, null);
    }

    /**
     * Ends the {@link Trace} with the given {@link TraceKey}.
     *
     * @param   traceKey    the {@link TraceKey}.
     * @param   extraTraceInfo Extra information that should be communicated about this item.
     */
    public static void endTrace(@Nullable final TraceKey traceKey, @Nullable final String extraTraceInfo) {
        // Null keys come from disabled levels or null tags and are ignored.
        if (traceKey == null) {
            return;
        }

        // Retrieve the trace from the map
        final Trace trace = mTraces.remove(traceKey);

        // The trace is removed even when not recording; it is then neither ended nor reported.
        if (trace != null && mIsRecording) {
            // End this trace
            trace.end(extraTraceInfo, mRecordingStartTime);

            // Notify listeners that a trace ended
            for (final ProfilerListener listener : mProfilerListeners) {
                listener.onTraceEnd(trace);
            }
        }
    }

    /**
     * Cancels the {@link Trace} associated with {@link TraceKey}.
     * @param   traceKey    the {@link TraceKey}.
     */
    public static void cancelTrace(@Nullable final TraceKey traceKey) {
        final int traceLvl = TRACE_LEVEL;
        // beginTrace returns non-null keys only when the trace level is at least 1, the lowest
        // level value, so at 0 or below there is nothing to remove. Cancelling notifies no
        // listener.
        if (traceLvl > 0 && traceKey != null) {
            mTraces.remove(traceKey);
        }
    }

    /**
     * Initializes the {@link Profiler}.  This must always be called when using the {@link Profiler} before {@link Marker}
     * are triggered.
     *
     * Callers must only call this method once per VM invocation; a second call throws an IllegalStateException.
     */
    public static final void initialize() {
        // getAndSet is atomic, so exactly one caller proceeds even when two call at once.
        if (mInitializedCalled.getAndSet(true)) {
            throw new IllegalStateException("Profiler.initialize() already called, must never call it more then once!");
        }

        // Create all of the required reporters
        final ImmutableList.Builder<ProfilerListener> listenerBuilder = ImmutableList.builder();

        // Logcat reporting is always present; file and Systrace reporting depend on settings and
        // platform support.
        listenerBuilder.add(new LogcatReporter());

        if (FILE_LOGGING) {
            listenerBuilder.add(new FileReporter());
        }

        //Enable SystraceReporter if Systrace is supported
        if (SystraceReporter.isSupported()) {
            listenerBuilder.add(new SystraceReporter());
        }

        // An immutable list published through the volatile field, so loops on other threads see a
        // complete list that cannot change mid-iteration.
        mProfilerListeners = listenerBuilder.build();

        // Set last, so metrics are accepted only once the listeners are in place.
        mReadyToEmitMetrics.set(true);
    }

    /**
     * Checks whether {@link Profiler} file logging is enabled.
     *
     * @return  true if file logging is being performed, false otherwise.
     */
    public static boolean isFileLogging() {
        // Reports true only while perf logging is enabled and a recording is running.
        return FILE_LOGGING && mIsRecording;
    }

    /**
     * Toggles file logging of {@link Profiler} data.  If data is not currently being logged,
     * file logging begins.  If logging is already started, logging stops.
     *
     * @param   context The context that should be used to write the file.
     * @return  true if recording has been started, false otherwise.
     */
    public static boolean toggleFileLogging(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        // Returns false both when logging is disabled and when this call stops recording; true
        // only when it starts one, timed from now.
        if(!FILE_LOGGING) {
            // Profiling not enabled
            return false;
        } else if(mIsRecording) {
            // Already recording
            Profiler.stop(context);
            return false;
        } else {
            // Not recording, so start
            Profiler.start();
            return true;
        }
    }

    /**
     * Returns whether a particular trace level is enabled that this instance.
     *
     * @param   level   the {@link TraceLevel} that you'd like to check.
     * @return          true if that level is enabled, false otherwise.
     */
    public static boolean isTraceLevelEnabled(final TraceLevel level) {
        // The same test beginTrace applies before creating a key.
        return TRACE_LEVEL >= level.mTraceLvl;
    }

    public static final void initializeForTesting(final VisibleProfilerListener... listeners) {
        // Runs before the listeners are replaced, so start notifications reach the previous
        // listeners (none on first use). mInitializedCalled is left unset, so initialize can still
        // run later.
        start();

        mReadyToEmitMetrics.set(true);

        // A null listener element throws NullPointerException.
        mProfilerListeners = ImmutableList.copyOf(listeners);
    }

    public static final void resetForTesting() {
        // Listeners are cleared before stop, so stop notifies no one; the initialized flags are
        // left as they were.
        clearMetrics();
        clearProfilerListeners();
        stop(null);
    }

    static final void clearProfilerListeners() {
        mProfilerListeners = Collections.emptyList();
    }
}
