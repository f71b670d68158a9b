package com.amazon.avod.perf;

import android.content.Context;
import android.os.SystemClock;

import com.amazon.avod.metrics.DcmCleanServiceMetricsCollector;
import com.amazon.avod.metrics.pmet.EnumeratedCounterMetricTemplate;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.perf.internal.DCMReporter;
import com.amazon.avod.perf.internal.FileReporter;
import com.amazon.avod.perf.internal.LogcatReporter;
import com.amazon.avod.perf.internal.ProfilerListener;
import com.amazon.avod.perf.internal.QASettings;
import com.amazon.avod.perf.internal.SystraceReporter;
import com.amazon.avod.perf.internal.Trace;
import com.amazon.avod.perf.internal.VisibleProfilerListener;
import com.amazon.avod.util.QALog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The class used to profile application performance. 
 * 
 * Used to process traces and in some cases write them to a file.
 */
public final class Profiler
{
   /**
    * QA settings from which the profiler flags are read.
    */
   private static final QASettings QA_SETTINGS = QASettings.getInstance();
   /**
    * The level at which tracing is enabled.
    */
   private static final int TRACE_LEVEL = QA_SETTINGS.getTraceLevel();
   /**
    * Enable file logging 
    */
    private static final boolean FILE_LOGGING = QA_SETTINGS.isPerfLoggingEnabled();
    /**
     * Enable Lazy formatting for all perf traces
     */
    private static final boolean LAZY_FORMATTING = QA_SETTINGS.isLazyFormattingEnabled();

   /**
    * The traces tracked.
    */
   private static final Map<TraceKey, Trace> mTraces = Maps.newConcurrentMap();
   /**
    * The list of metrics currently being tracked.
    */
   private static List<MarkerMetric> mMetrics = Lists.newLinkedList();
   /**
    * Whether or not we are currently recording.
    */
   private static volatile boolean mIsRecording = false;
   /*
    * Time of the start of the first trace. Set by the first call to beginTrace().
    */
   private static volatile long mFirstTraceTime = Integer.MIN_VALUE;
   /**
    * The time we started profiling.
    */
   private static volatile long mRecordingStartTime;
   /**
    * The current marker.
    */
   static Marker mCurrentMarker;
   /**
    * Extra information for the current marker.
    */
   static Extra mCurrentExtra;
   /**
    * Listeners that we are sending data to.
    */
   private static volatile Set<ProfilerListener> mProfilerListeners;
   
   /**
    * The listener set is built once, when the class loads. Whether file logging is on and whether
    * systrace is supported are fixed from then on. The builder removes duplicate listeners.
    */
   static
   {
       final ImmutableSet.Builder<ProfilerListener> profilerListenersBuilder = ImmutableSet.builder();
       // our logcat based profiling mechanism is always available
       profilerListenersBuilder.add(new LogcatReporter());

       // file logging only when enabled in the QA settings
       if (FILE_LOGGING)
       {
           profilerListenersBuilder.add(new FileReporter());
       }

       // systrace reporting only when it is supported
       if (SystraceReporter.isSupported())
       {
           profilerListenersBuilder.add(new SystraceReporter());
       }

       // From here on the set is never changed in place. Add and remove build a new immutable set
       // and swap the reference, so a loop over the old set keeps a stable snapshot.
       mProfilerListeners = profilerListenersBuilder.build();
   }

   /*
    * flag used only for initialize() to make sure no one calls it more then once.
    */
   private static final AtomicBoolean mInitializedCalled = new AtomicBoolean(false);

   /**
    * We should only instantiate DCMReporter once
    */
   private static final AtomicBoolean mInitializedDcmCalled = new AtomicBoolean(false);

   /**
    * Flag used to signal that all dependencies are set and we are ready to emit perf metrics
    */
   private static final AtomicBoolean mReadyToEmitMetrics = new AtomicBoolean(false);

   /**
    * Gets the currently subscribed to listeners
    * @return a {@link ImmutableSet}
    */
   public static Set<ProfilerListener> getListeners() {
       // Returns the current immutable snapshot. A later add or remove replaces the field and does
       // not change a set that was already returned.
       return mProfilerListeners;
   }

   /**
    * Add a listener
    * @param profilerListener the listener to add
    */
   public static void addListener(@Nonnull final ProfilerListener profilerListener) {
       Preconditions.checkNotNull(profilerListener, "profilerListener");
       // Wraps the single listener in a set so both paths share the same copy-and-swap logic.
       addListeners(Sets.newHashSet(profilerListener));
   }

   /**
    * Add a group of listeners
    * @param profilerListeners a {@link Set} of listeners to add
    */
   public static void addListeners(@Nonnull final Set<ProfilerListener> profilerListeners) {
       Preconditions.checkNotNull(profilerListeners, "profilerListeners");
       // Copies the current listeners first and then appends the new ones. The builder drops any
       // listener that is already registered, so adding a duplicate changes nothing.
       mProfilerListeners = ImmutableSet.<ProfilerListener> builder()
               .addAll(mProfilerListeners).addAll(profilerListeners).build();
   }

   /**
    * Remove a single listener
    * @param profilerListener the listener to remove
    */
   public static void removeListener(@Nonnull final ProfilerListener profilerListener) {
       Preconditions.checkNotNull(profilerListener, "profilerListener");
       removeListeners(Sets.newHashSet(profilerListener));
   }

   /**
    * Remove a group of listeners
    */
   public static void removeListeners(@Nonnull final Set<ProfilerListener> profilerListeners) {
       Preconditions.checkNotNull(profilerListeners, "profilerListeners");

       // Copies every registered listener that is not in the given set. Passing listeners that
       // were never registered is a no-op.
       final ImmutableSet.Builder<ProfilerListener> remainingListenersBuilder = ImmutableSet.builder();

       for (final ProfilerListener registeredListener : mProfilerListeners) {
           if (!profilerListeners.contains(registeredListener)) {
               remainingListenersBuilder.add(registeredListener);
           }
       }

       //atomic swap
       mProfilerListeners = remainingListenersBuilder.build();
   }

   /**
    * Begin recording trace information.
    */
   public static synchronized void start()
   {
       start(SystemClock.elapsedRealtime());
   }

   /**
    * Begin recording trace information, using the given time as the recording start time.
    */
   public static synchronized void start(final long startTime)
   {
       // The start time is written before the recording flag. Both fields are volatile, so a
       // thread that sees mIsRecording as true also sees this start time.
       mRecordingStartTime = startTime;
       mIsRecording = true;

       for (final ProfilerListener listener : mProfilerListeners)
       {
           // Listeners are told about the start before the QA event is sent.
           listener.onProfilerStart();
       }

       QALog.newQALog(QALog.QAEvent.PROFILER_STARTED).send();
   }

   /**
    * @deprecated use {@link #stop(Context)}
    */
   @Deprecated
   public static synchronized void stop()
   {
       // Listeners get a null context through this path.
       stop(null);
   }

   /**
    * Stops recording.
    */
   public static synchronized void stop(@Nullable final Context context)
   {
       // The flag is cleared first. An endTrace that runs after this removes its trace without
       // reporting it.
       mIsRecording = false;

       /*
        * Go through all currently running traces and if they haven't ended yet, end them and
        * associate them with the current marker.
        */
       for (final Map.Entry<TraceKey, Trace> runningTraceEntry : mTraces.entrySet())
       {
           final Trace runningTrace = mTraces.remove(runningTraceEntry.getKey());
           if (runningTrace == null)
           {
               continue;
           }
           // Any trace still in the map is ended with no details, measured against the recording
           // start time, and reported once.
           runningTrace.endPrematurely(null,mRecordingStartTime);

           for (final ProfilerListener listener : mProfilerListeners)
           {
               listener.onTraceEnd(runningTrace);
           }
       }

       // onProfilerStop runs only after every open trace has been reported, so listeners get the
       // last trace ends before the stop.
       for (final ProfilerListener listener : mProfilerListeners)
       {
           listener.onProfilerStop(context);
       }

       QALog.newQALog(QALog.QAEvent.PROFILER_STOPPED).send();
   }
   
   /**
    * Add a list of metrics to track.
    * 
    * @param metrics
    *            The metrics to track.
    */
   public static synchronized void registerMetrics(@Nonnull final List<MarkerMetric> metrics)
   {
       Preconditions.checkNotNull(metrics, "metrics");
       // Appends to the list. Registering the same metric twice makes it see each marker twice.
       mMetrics.addAll(metrics);
   }
   
   /**
    * Remove all metrics from being tracked.
    */
   @VisibleForTesting
   static synchronized void clearMetrics()
   {
      // Swaps in a new list instead of clearing, so any existing reference to the old list is left
      // as it was.
      mMetrics = Lists.newLinkedList();
   }
   
   /**
    * Goes through all currently registered metrics and update the ones that this marker affects.
    * 
    * Also logs it if we are currently profiling.
    * @param marker A string describing this marker.
    */
   public static synchronized void trigger(final Marker marker)
   {
      trigger(marker, null);
   }
   
   /**
    * See {@link Profiler#trigger(Marker)}.
    * @param triggerMarker A marker object.
    * @param extra A {@link Extra} object describing the relevant system state.
    */
   public static synchronized void trigger(final Marker triggerMarker, final Extra extra)
   {
      // The current marker and extra are stored even when not recording.
      Profiler.mCurrentMarker = triggerMarker;
      Profiler.mCurrentExtra = extra;

      if (mIsRecording)
      {
         for (final ProfilerListener listener : mProfilerListeners)
         {
            listener.onMarker(mCurrentMarker, mCurrentExtra);
         }
      }
      
      // Metrics advance on every marker, recording or not, so their state stays in step with the
      // markers. Only reporting depends on recording.
      for (final MarkerMetric metric : mMetrics)
      {
         final boolean finished = metric.onMarker();
         
         if (finished)
         {
            if (mIsRecording)
            {
               // Throws when neither initializeDCM nor initializeForTesting has run.
               verifyInitialized();
               reportMetric(metric);
            }
            // A finished metric is reset whether or not it was reported, so its next start begins
            // fresh.
            metric.reset();
         }
      }
   }

   /**
    * Log a complete {@link MarkerMetric} to the currently active {@link ProfilerListener}s that
    * are active.
    *
    * @param metric a {@link MarkerMetric} to log.
    */
   private static synchronized void reportMetric(final MarkerMetric metric) {
       //check runtime type to begin type based lookup of listener callback
       if (metric instanceof TimerMetric) {
           // TimerMetric is checked first, so a metric that is both a timer and a counter is
           // reported as a timer. StateMachineMetric takes this branch.
           reportTimerMetric((TimerMetric) metric);
       } else if (metric instanceof CounterMetric) {
           reportCounterMetric((CounterMetric) metric);
       } else {
           // Any MarkerMetric that is neither a timer nor a counter makes trigger throw.
           throw new IllegalArgumentException("Metric type is invalid.");
       }
   }
   
   /**
    * Report a completed timer metric to all listeners.
    */
   public static synchronized void reportTimerMetric(final TimerMetric metric)
   {
      if (mIsRecording)
      {
         verifyInitialized();
         for (final ProfilerListener listener : mProfilerListeners)
         {
            listener.onTimerMetric(metric);
         }
      }
   }
   
   /**
    * Report a counter metric to all listeners.
    * 
    * @deprecated use {@link EnumeratedCounterMetricTemplate} for new code.
    */
   @Deprecated
   public static synchronized void reportCounterMetric(final CounterMetric metric)
   {
      if (mIsRecording)
      {
         verifyInitialized();
         for (final ProfilerListener listener : mProfilerListeners)
         {
            listener.onCounterMetric(metric);
         }
      }
   }

    /**
     * Report a counter metric built from the template without any parameters to the currently
     * recording {@link com.amazon.avod.perf.internal.ProfilerListener}s.
     *
     * @param template the {@link EnumeratedCounterMetricTemplate} to create the counter metric
     */
    public static synchronized void reportCounterWithoutParameters(@Nonnull final EnumeratedCounterMetricTemplate template) {
        // No parameters are passed as empty lists, not null, which satisfies the null checks
        // below.
        reportCounterWithParameters(template, ImmutableList.<MetricParameter>of(), ImmutableList.<ImmutableList<MetricParameter>>of());
    }

    /**
     * Report a counter metric built from the template with name parameters only to the currently
     * recording {@link com.amazon.avod.perf.internal.ProfilerListener}s.
     *
     * @param template the {@link EnumeratedCounterMetricTemplate} to create the counter metric
     * @param nameParameters {@link ImmutableList<MetricParameter>} paramters to attach to metric name
     */
    public static synchronized void reportCounterWithNameParameters(@Nonnull final EnumeratedCounterMetricTemplate template,
            @Nonnull final ImmutableList<MetricParameter> nameParameters) {
        reportCounterWithParameters(template, nameParameters, ImmutableList.<ImmutableList<MetricParameter>>of());
    }

    /**
     * Report a counter metric built from the template with value parameters only to the currently
     * recording {@link com.amazon.avod.perf.internal.ProfilerListener}s.
     *
     * @param template the {@link EnumeratedCounterMetricTemplate} to create the counter metric
     * @param valueParameters {@link ImmutableList<ImmutableList<MetricParameter>>} paramters to attach to metric value
     */
    public static synchronized void reportCounterWithValueParameters(@Nonnull final EnumeratedCounterMetricTemplate template,
            @Nonnull final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        reportCounterWithParameters(template, ImmutableList.<MetricParameter>of(), valueParameters);
    }

    /**
     * Report a counter metric built from the template with the given parameters to the currently
     * recording {@link com.amazon.avod.perf.internal.ProfilerListener}s.
     *
     * @param template the {@link EnumeratedCounterMetricTemplate} to create the counter metric
     * @param nameParameters {@link ImmutableList<MetricParameter>} paramters to attach to metric name
     * @param valueParameters {@link ImmutableList<ImmutableList<MetricParameter>>} paramters to attach to metric value
     */
    public static synchronized void reportCounterWithParameters(@Nonnull final EnumeratedCounterMetricTemplate template,
            @Nonnull final ImmutableList<MetricParameter> nameParameters,
            @Nonnull final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        Preconditions.checkNotNull(template, "metric");
        Preconditions.checkNotNull(nameParameters, "nameParameters");
        Preconditions.checkNotNull(valueParameters, "valueParameters");

        // The template builds the concrete counter from the name and value parameters. Reporting
        // then follows the same recording and initialization rules as every other counter.
        reportCounter(template.format(nameParameters, valueParameters));
    }

    /**
     * Report a {@link ValidatedCounterMetric} to the currently recording
     * {@link com.amazon.avod.perf.internal.ProfilerListener}s.
     *
     * @param metric the {@link ValidatedCounterMetric} counter to report
     */
    public static synchronized void reportCounterFromValidatedCounterMetric(@Nonnull final ValidatedCounterMetric metric) {
        Preconditions.checkNotNull(metric, "metric");

        // ValidatedCounterMetric is passed straight through as a CounterMetric.
        reportCounter(metric);
    }

    /**
     * Validate and report a counter metric to the currently recording {@link com.amazon.avod.perf.internal.ProfilerListener}
     *
     * @param metric the {@link CounterMetric} counter metric to report
     */
    private static synchronized void reportCounter(@Nonnull final CounterMetric metric) {
        Preconditions.checkNotNull(metric, "metric");

        if (mIsRecording)
        {
           // Only runs while recording. Until initialization it throws instead of dropping the
           // metric silently.
           verifyInitialized();
           for (final ProfilerListener listener : mProfilerListeners)
           {
              listener.onCounterMetric(metric);
           }
        }
    }

   /**
    * Reports a counter metric with the passed in counterMetricName and an increment of 1.
    * 
    * @param counterMetricName
    *            The activity to track.
    * @deprecated use reportCounterMetric instead
    */
   @Deprecated
   public static synchronized void incrementCounter(final String counterMetricName)
   {
       if (mIsRecording)
       {
           verifyInitialized();
           // Reports with the default increment of 1 and the default "Counter" type.
           reportCounterMetric(new SimpleCounterMetric(counterMetricName));
       }
   }

    /**
     * The ready flag is set only by initializeDCM or initializeForTesting. Every report path that
     * runs while recording goes through this check.
     */
    private static void verifyInitialized() {
        if (!mReadyToEmitMetrics.get()) {
            throw new RuntimeException("Profiler not initialized");
        }
    }

    /**
    * Calls beginTraceInternal.
    *
    * @see TraceLevel
    */
    @Nullable
    public static TraceKey beginTrace(@Nonnull final TraceLevel traceLevel, @Nullable final String traceName)
   {
       // Skip work if trace is currently disabled
       if (traceLevel.mTraceLvl > TRACE_LEVEL || traceName == null) {
           return null;
       }

       return beginTraceInternal(traceName);
   }



    /**
     * @param traceName format string
     * @param formattingArgument0 varargs to be lazily formatted into traceName
     * @see Profiler#beginTrace(TraceLevel, String, Object...)
     */
    @Nullable
    public static TraceKey beginTrace(@Nonnull final TraceLevel traceLevel, @Nullable final String traceName, @Nullable final Object formattingArgument0) {
        // Skip work if trace is currently disabled
        if (traceLevel.mTraceLvl > TRACE_LEVEL || traceName == null) {
            return null;
        }

        // The fixed-arity overloads build the varargs array only after the level check, so a
        // disabled trace allocates nothing.
        return beginTraceInternal(traceName, formattingArgument0);
    }

    /**
     * @param traceName format string
     * @see Profiler#beginTrace(TraceLevel, String, Object...)
     */
    @Nullable
    public static TraceKey beginTrace(@Nonnull final TraceLevel traceLevel, @Nullable final String traceName, @Nullable final Object formattingArgument0, @Nullable final Object formattingArgument1) {
        // Skip work if trace is currently disabled
        if (traceLevel.mTraceLvl > TRACE_LEVEL || traceName == null) {
            return null;
        }

        return beginTraceInternal(traceName, formattingArgument0, formattingArgument1);
    }

    /**
     * @param traceName format string
     * @see Profiler#beginTrace(TraceLevel, String, Object...)
     */
    @Nullable
    public static TraceKey beginTrace(@Nonnull final TraceLevel traceLevel, @Nullable final String traceName, @Nullable final Object formattingArgument0, @Nullable final Object formattingArgument1, @Nullable final Object formattingArgument2) {
        // Skip work if trace is currently disabled
        if (traceLevel.mTraceLvl > TRACE_LEVEL || traceName == null) {
            return null;
        }

        return beginTraceInternal(traceName, formattingArgument0, formattingArgument1, formattingArgument2);
    }

    /**
     * @param traceName format string
     * @see Profiler#beginTrace(TraceLevel, String, Object...)
     */
    @Nullable
    public static TraceKey beginTrace(@Nonnull final TraceLevel traceLevel, @Nullable final String traceName, @Nullable final Object formattingArgument0, @Nullable final Object formattingArgument1, @Nullable final Object formattingArgument2, @Nullable final Object formattingArgument3) {
        // Skip work if trace is currently disabled
        if (traceLevel.mTraceLvl > TRACE_LEVEL || traceName == null) {
            return null;
        }

        return beginTraceInternal(traceName, formattingArgument0, formattingArgument1, formattingArgument2, formattingArgument3);
    }

   /**
    * Begin a trace with an arbitrary number of format arguments, using lazy formatting if enabled.
    * The main {@link Profiler} interface provides explicit-arity overloads for up to 4 format
    * arguments; use this only when more than 4 arguments are needed.
    *
    * If lazy formatting is disabled, this method will fallback to expensive old-style behaviour
    * and perform the expensive String.format path.
    *
    * @param traceName format string
    * @param formattingArguments varargs to be potentially lazily formatted into traceName (if {@link #LAZY_FORMATTING} is {@code true}
    * @see com.amazon.avod.perf.Profiler#beginTrace(Profiler.TraceLevel, String, Object...)
    */
   @Nullable
   public static TraceKey beginTrace(@Nonnull final TraceLevel traceLevel, @Nullable final String traceName, @Nullable final Object... formattingArguments)
   {
      // Skip work if trace is currently disabled
      if (traceLevel.mTraceLvl > TRACE_LEVEL || traceName == null) {
         // The varargs array is allocated by the caller even when the trace is disabled.
         return null;
      }

      return beginTraceInternal(traceName, formattingArguments);
   }

   /**
    * Begin a trace on a thread other than the calling thread
    */
   public static TraceKey beginTrace(@Nonnull final TraceLevel traceLevel, @Nonnull final Thread thread, final String traceName,
                                @Nullable final Object... formattingArguments)
   {
      // Skip work if trace is currently disabled
      if (traceLevel.mTraceLvl > TRACE_LEVEL || traceName == null) {
         return null;
      }

      // The given thread is recorded in the key in place of the calling thread.
      return beginTraceInternal(thread, traceName, formattingArguments);
   }

   private static TraceKey beginTraceInternal(@Nonnull final String traceName, @Nullable final Object... formattingArguments)
   {
      return beginTraceInternal(Thread.currentThread(), traceName, formattingArguments);
   }

   private static TraceKey beginTraceInternal(@Nonnull final Thread thread, @Nonnull String traceName,
                                              @Nullable Object... formattingArguments) 
    {
       //If lazy formatting is not enabled, just build the string right now
        if (!LAZY_FORMATTING && formattingArguments != null && formattingArguments.length != 0) {
            traceName = String.format(traceName, formattingArguments);
            formattingArguments = null;
        }

        final TraceKey key = new TraceKey(thread, traceName, formattingArguments);
        final Trace newTrace = new Trace(key);
        
        // The trace starts timing before it is stored, so it is already running once another
        // thread can find it.
        newTrace.begin();
        // Traces are stored even when not recording. A trace begun before start() can still be
        // reported if recording is on when it ends.
        mTraces.put(key, newTrace);

        // Integer.MIN_VALUE means no trace has begun yet. Only the first trace sets the time,
        // whether or not recording is on.
        if (mFirstTraceTime == Integer.MIN_VALUE)
        {
           mFirstTraceTime = android.os.SystemClock.elapsedRealtime();
        }
        
        // Listeners hear about the start only while recording. A trace begun earlier can therefore
        // produce onTraceEnd without an earlier onTraceBegin.
        if (mIsRecording)
        {
           for (final ProfilerListener listener : mProfilerListeners)
           {
              listener.onTraceBegin(newTrace);
           }
        }
        
        return key;
    }

   public static void endTrace(@Nullable final TraceKey traceKey)
   {
      endTrace(traceKey, null);
   }

   /**
    * End the specified Trace.
    * @param traceKey TraceKey retrieved from {@link #beginTrace(TraceLevel, String, Object...)}.
    *                 When null, rest of this method is a no-op.
    * @param details Optional string for additional details
    */
   public static void endTrace(@Nullable final TraceKey traceKey, @Nullable final String details)
   {
      if (traceKey == null)
      {
         return;
      }

      // Removing first means a second endTrace with the same key finds nothing and reports
      // nothing. When not recording, the trace is dropped without being ended.
      final Trace completedTrace = mTraces.remove(traceKey);

      if (completedTrace != null && mIsRecording)
      {
         completedTrace.end(details, mRecordingStartTime);
         for (final ProfilerListener listener : mProfilerListeners)
         {
            listener.onTraceEnd(completedTrace);
         }
      }
   }

    private static void endTraceAtTime(@Nullable final TraceKey traceKey, @Nullable final String details, final long traceEndTime)
    {
        if (traceKey == null)
        {
            return;
        }

        final Trace completedTrace = mTraces.remove(traceKey);

        if (completedTrace != null && mIsRecording)
        {
            // The end time is the supplied timestamp, not the current time.
            completedTrace.endRetroactively(details, mRecordingStartTime, traceEndTime);
            for (final ProfilerListener listener : mProfilerListeners)
            {
                listener.onTraceEnd(completedTrace);
            }
        }
    }

   public static void cancelTrace(@Nullable final TraceKey traceKey)
   {
       // With TRACE_LEVEL at 0 or below, no trace can begin, so there is nothing to remove.
       // Cancelling never notifies listeners.
       if (TRACE_LEVEL > 0 && traceKey != null)
       {
           mTraces.remove(traceKey);
       }
   }
   
    /**
     * Registers a DCM reporter and lets the profiler start emitting metrics.
     * May only be called once.
     * 
     * @param context
     *            Application context
     */
    public static final void initializeDCM(final Context context, final boolean flushPeriodic)
    {
         // getAndSet makes a second call throw, even when two calls race. Only the first call
         // creates a collector.
         if(mInitializedDcmCalled.getAndSet(true))
         {
             throw new IllegalStateException("Profiler.initializeDCM() already called, must never call it more then once!");
         }

         final DcmCleanServiceMetricsCollector collector =
                 new DcmCleanServiceMetricsCollector(context, flushPeriodic);
         // The DCM listener is added before the ready flag is set, so the first metrics emitted
         // already reach it.
         Profiler.addListener(new DCMReporter(collector));

         //inform profiler to start emitting metrics
         mReadyToEmitMetrics.set(true);
    }

    /**
     * This is a singleton profiler, therefore only one must exist currently in
     * the application domain. This static initialize() method may only be called once.
     */
    public static final void initialize()
    {
        if(mInitializedCalled.getAndSet(true))
        {
            throw new IllegalStateException("Profiler.initialize() already called, must never call it more then once!");
        }

        // If critical tracing is enabled, record a virtual trace that ends at the time
        // the first trace began.
        if (TRACE_LEVEL >= TraceLevel.CRITICAL.mTraceLvl)
        {
            final TraceKey beginInstantiateKey = 
                new TraceKey(Thread.currentThread(), "VirtualTrace:TimeBeforeFirstTrace");
            mTraces.put(beginInstantiateKey, new Trace(beginInstantiateKey));
            endTraceAtTime(beginInstantiateKey,null,mFirstTraceTime);
        }
    }
    
    /**
     * Check whether or not tracing to file is enabled, and we are currently
     * tracing.
     * 
     * @return Whether or not tracing to file is enabled.
     */
    public static boolean isFileLogging()
    {
       // True only when file logging is enabled in QA settings and a recording is running.
       return FILE_LOGGING && mIsRecording;
    }

   /**
    * Used to start or stop file logging
    *
    * @param context the current application {@link Context}
    * @return true if the filelogging is started and false if stopped
    */
    public static boolean toggleFileLogging(@Nonnull final Context context)
    {
        Preconditions.checkNotNull(context, "context");

        // With file logging off in QA settings, this does nothing and reports "not logging".
        if (!FILE_LOGGING)
        {
            return false;
        }
        else if (mIsRecording)
        {
            // Stopping ends every open trace and notifies all listeners, not only the file
            // reporter.
            stop(context);
            return false;
        }
        else
        {
            // Starts a new recording measured from the current elapsed realtime.
            start();
            return true;            
        }
    }
    /**
     * Check whether particular trace level is enabled.
     * @param level Level that you want to check
     * @return If profiling with specified level is enabled.
     */
    public static boolean isTraceLevelEnabled(final TraceLevel level)
    {
        // Levels are compared by number. A level is enabled when its value is at most the
        // configured TRACE_LEVEL.
        return TRACE_LEVEL >= level.mTraceLvl;
    }
    
   /** VisibleForTesting method to test critical path traces.
    * 
    * @param listeners to initialize on any test thread
    */
   @VisibleForTesting
   public static final void initializeForTesting(final VisibleProfilerListener... listeners)
   {
       // start() notifies the listeners that are registered before the swap below. The test
       // listeners do not get onProfilerStart.
       Profiler.start();
       // Marks the profiler ready without creating a DCM reporter.
       mReadyToEmitMetrics.set(true);
       mProfilerListeners = ImmutableSet.copyOf(listeners);
   }

   /**
   * VisibleForTesting method to reset the Profiler.
   */
  @VisibleForTesting
  public static final void resetForTesting()
  {
      // Listeners are cleared before stop, so the stop and the traces it ends are reported to no
      // one.
      Profiler.clearMetrics();
      Profiler.clearProfilerListeners();
      Profiler.stop(null);
  }
  
  @VisibleForTesting
  static final void clearProfilerListeners()
  {
      // An empty immutable set. A later addListeners copies from it and does not mutate it.
      mProfilerListeners = Collections.emptySet();
  }

   /**
    * How much information the trace should contain.
    */
   public enum TraceLevel
   {
       /**
        *  Each level implies that all levels above it are also enabled.
        *  For example: if INFO is enabled then CRITICAL is also enabled.
        */
        CRITICAL(1),
        INFO(2),
        DEBUG(3),
        VERBOSE(4),
        /**
         * The gap above 4 means TMI is enabled only when TRACE_LEVEL is at least 100.
         */
        TMI(100);

        /**
         * Value must be unique and positive
         */
        final int mTraceLvl;

       private TraceLevel(final int level)
       {
           mTraceLvl = level;
       }
   }
}
