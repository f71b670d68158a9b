/*
 * Records Dcm timer and counter metrics under up to two program names: the fixed default name and
 * the program name passed in. Each record call decides separately for each name whether to record
 * it. That choice uses the useDefaultMetricsConfiguration flag and the two server flags in
 * DcmConfiguration. A separate event is built for each chosen name and sent through
 * addPivotsAndRecord, which attaches the same five string pivots and records on the anonymous
 * channel. The role and VCR pivots are read again from DcmConfiguration on every call.
 */
package com.amazon.avod.metrics;

import android.content.Context;

import com.amazon.avod.metrics.internal.MetricReportingUtils;
import com.amazon.avod.perf.MetricPriority;
import com.amazon.avod.util.display.metrics.ConfigurationCache;
import com.amazon.client.metrics.common.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.common.Channel;
import com.amazon.client.metrics.common.MetricEvent;
import com.amazon.client.metrics.common.MetricsFactory;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Records metrics for both Dcm prod standard name (ATVAndroid) and any alternate name that might have been set.
 */
public class DcmCleanServiceMetricsCollector {

    /**
     * Reported in place of any null pivot value, such as a missing build name or program name.
     */
    static final String DEFAULT_PROGRAM_NAME = "ATVAndroid";
    static final String NO_DATA = "NoData";

    private final MetricsFactory mMetricsFactory;
    private final DcmConfiguration mDcmConfiguration;
    private final ConfigurationCache mConfigurationCache;
    private final String mBuildName;
    private final String mProgramName;
    /**
     * When true, only the default program name is recorded, and the two DcmConfiguration flags and
     * the alternate name are ignored.
     */
    private final boolean mUseDefaultMetricsConfiguration;

    public DcmCleanServiceMetricsCollector(@Nonnull final Context context, final boolean useDefaultMetricsConfiguration) {
        this(AndroidMetricsFactoryImpl.getInstance(context), DcmConfiguration.getInstance(), ConfigurationCache.getInstance(),
                MetricReportingUtils.getAvodBuildName(context), MetricReportingUtils.getDcmProgramName(context), useDefaultMetricsConfiguration);
    }

    /**
     * buildName and programName may be null; a null programName suppresses the alternate event and
     * becomes NoData in the programName pivot.
     */
    DcmCleanServiceMetricsCollector(@Nonnull final MetricsFactory metricsFactory,
                                    @Nonnull final DcmConfiguration dcmConfiguration,
                                    @Nonnull final ConfigurationCache configurationCache,
                                    @Nullable final String buildName,
                                    @Nullable final String programName,
                                    final boolean useDefaultMetricsConfiguration)
    {
        mMetricsFactory = checkNotNull(metricsFactory, "metricsFactory");
        mDcmConfiguration = checkNotNull(dcmConfiguration, "dcmConfiguration");
        mConfigurationCache = checkNotNull(configurationCache, "configurationCache");
        mBuildName = buildName;
        mProgramName = programName;
        mUseDefaultMetricsConfiguration = useDefaultMetricsConfiguration;
    }

    /**
     * Records a timer for Dcm.
     * @param eventName name of the metric event
     * @param eventTimer name of the timer
     * @param metricValue the metric value
     */
    public void recordTimer(@Nonnull final String eventName,
                            @Nonnull final String eventTimer,
                            final long metricValue)
{
        Preconditions.checkNotNull(eventName);
        Preconditions.checkNotNull(eventTimer);

        // With useDefault false and DcmConfiguration's flags at their defaults (true and false),
        // only the default event is recorded; turning the alternate flag on with a non-null
        // program name records two events holding the same timer.
        if (mUseDefaultMetricsConfiguration || mDcmConfiguration.shouldRecordMetricsForDefaultProgramName()) {
            final MetricEvent defaultProgramNameMetricEvent =
                    mMetricsFactory.createMetricEvent(DEFAULT_PROGRAM_NAME, eventName);
            defaultProgramNameMetricEvent.addTimer(eventTimer, metricValue);
            // Timers always use NORMAL priority through the one-argument overload.
            addPivotsAndRecord(defaultProgramNameMetricEvent);
        }

        // Needs all three conditions: useDefault false, a non-null program name, and the alternate
        // flag on.
        if (!mUseDefaultMetricsConfiguration && mProgramName != null && mDcmConfiguration.shouldRecordMetricsForAlternateProgramName()) {
            final MetricEvent alternateProgramNameMetricEvent =
                    mMetricsFactory.createMetricEvent(mProgramName, eventName);
            alternateProgramNameMetricEvent.addTimer(eventTimer, metricValue);
            addPivotsAndRecord(alternateProgramNameMetricEvent);
        }        
    }

    /**
     * Records a counter for Dcm.
     * @param eventName name of the metric event
     * @param eventCounter name of the counter
     * @param metricValue the metric value
     * @param priority priority the metric is recorded with
     */
    public void recordCounter(@Nonnull final String eventName,
                              @Nonnull final String eventCounter,
                              final long metricValue,
                              @Nonnull final MetricPriority priority)
    {
        Preconditions.checkNotNull(eventName);
        Preconditions.checkNotNull(eventCounter);

        // Uses the same selection as recordTimer, but the caller's priority applies to both
        // events.
        if (mUseDefaultMetricsConfiguration || mDcmConfiguration.shouldRecordMetricsForDefaultProgramName()) {
            final MetricEvent defaultProgramNameMetricEvent =
                    mMetricsFactory.createMetricEvent(DEFAULT_PROGRAM_NAME, eventName);
            defaultProgramNameMetricEvent.incrementCounter(eventCounter, metricValue);
            addPivotsAndRecord(defaultProgramNameMetricEvent, priority);
        }

        if (!mUseDefaultMetricsConfiguration && mProgramName != null && mDcmConfiguration.shouldRecordMetricsForAlternateProgramName()) {
            final MetricEvent alternateProgramNameMetricEvent =
                    mMetricsFactory.createMetricEvent(mProgramName, eventName);
            alternateProgramNameMetricEvent.incrementCounter(eventCounter, metricValue);
            addPivotsAndRecord(alternateProgramNameMetricEvent, priority);
        }
    }

    private void addPivotsAndRecord(final MetricEvent metricEvent) {
        addPivotsAndRecord(metricEvent, MetricPriority.NORMAL);
    }

    /**
     * Even the default-name event carries the alternate name in its programName pivot.
     */
    private void addPivotsAndRecord(final MetricEvent metricEvent, final MetricPriority priority) {
        addPivots(metricEvent, "appVersion", mBuildName);
        addPivots(metricEvent, "householdRole", mDcmConfiguration.getRolePivot());
        addPivots(metricEvent, "vcrPivot", mDcmConfiguration.getVcrPivot());
        addPivots(metricEvent, "programName", mProgramName);
        addPivots(metricEvent, "orientationAndSwdp", mConfigurationCache.getPmetPivotString());
        // The priority passes through MetricPriority.lookup before the event is recorded on the
        // anonymous channel.
        mMetricsFactory.record(metricEvent, MetricPriority.lookup(priority), Channel.ANONYMOUS);

    }

    private MetricEvent addPivots(final MetricEvent metricEvent, final String pivot, final String pivotValue) {
        // Null becomes NoData, so every event carries all five pivot keys.
        metricEvent.addString(pivot, pivotValue == null ? NO_DATA : pivotValue);
        return metricEvent;
    }
}
