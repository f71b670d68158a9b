package com.amazon.avod.playback.metrics;

import android.content.Context;

import com.amazon.avod.playback.metrics.internal.MetricReportingUtils;
import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Metrics collector class dedicated to collecting metrics for "DCM Clean Service", reported
 * under the default program name and, if configured, an alternate program name.
 */
public class DcmCleanServiceMetricsCollector {
    
    /**
     * Default program name used for metric pivoting.
     */
    static final String DEFAULT_PROGRAM_NAME = "ATVAndroid";
    
    /**
     * Default string value intended to replace null values in an object parameter used as a metrics pivot.
     */
    static final String NO_DATA = "NoData";
    
    private final MetricsFactory mMetricsFactory;    
    private final DcmConfiguration mDcmConfiguration;
    private final String mBuildName;
    private final String mProgramName;
    
    /**
     * Shared by every instance and read each time an event is recorded, so events carry whatever
     * role and VCR pivot were last set. A null value is reported as NO_DATA.
     */
    @Nullable
    private static String sVcrPivot;
    @Nullable
    private static String sCurrentRole;

    /**
     * Build name and program name are read once from the manifest meta-data here. Either may be
     * null.
     */
    public DcmCleanServiceMetricsCollector(@Nonnull final Context context) {
        this(AndroidMetricsFactoryImpl.getInstance(context),
                new DcmConfiguration(),
                MetricReportingUtils.getAvodBuildName(context),
                MetricReportingUtils.getDcmProgramName(context));
    }
    
    /**
     * Package-private so a metrics factory and configuration can be supplied directly. A null
     * programName disables the alternate-program event entirely.
     */
    DcmCleanServiceMetricsCollector(@Nonnull final MetricsFactory metricsFactory,
                                    @Nonnull final DcmConfiguration dcmConfiguration,
                                    @Nullable final String buildName,
                                    @Nullable final String programName) {
        mMetricsFactory = Preconditions.checkNotNull(metricsFactory, "metricsFactory");
        mDcmConfiguration = Preconditions.checkNotNull(dcmConfiguration, "dcmConfiguration");
        mBuildName = buildName;
        mProgramName = programName;
    }
    
    /**
     * Record timing metric.
     * @param metricGroup The metric group.
     * @param metric The name of metric.
     * @param duration The timer value.
     */
    public void recordTimer(@Nonnull final String metricGroup, @Nonnull final String metric, final long duration) {
        Preconditions.checkNotNull(metricGroup);
        Preconditions.checkNotNull(metric);
        
        // Each enabled program name gets its own event. With both flags on, the same timer is
        // recorded twice: once under DEFAULT_PROGRAM_NAME and once under mProgramName.
        if (mDcmConfiguration.shouldRecordMetricsForDefaultProgramName()) {
            final MetricEvent metricEvent = mMetricsFactory.createMetricEvent(DEFAULT_PROGRAM_NAME, metricGroup);
            metricEvent.addTimer(metric, duration);
            addPivotsAndRecord(metricEvent);
        }
        
        // A null program name skips this event whatever the configuration says.
        if (mProgramName != null && mDcmConfiguration.shouldRecordMetricsForAlternateProgramName()) {
            final MetricEvent metricEvent = mMetricsFactory.createMetricEvent(mProgramName, metricGroup);
            metricEvent.addTimer(metric, duration);
            addPivotsAndRecord(metricEvent);
        }
    }

    /**
     * Increment counter by 1.
     * @param metricGroup The metric group.
     * @param metric The name of metric.
     */
    public void recordCounter(@Nonnull final String metricGroup, @Nonnull final String metric) {
        // Shorthand for a delta of 1.
        recordCounter(metricGroup, metric, 1);
    }

    /**
     * Increment counter by a number.
     * @param metricGroup The metric group.
     * @param metric The name of metric.
     * @param value The deltaValue to count by.
     */
    public void recordCounter(@Nonnull final String metricGroup, @Nonnull final String metric, final long value) {
        Preconditions.checkNotNull(metricGroup);
        Preconditions.checkNotNull(metric);
        
        // Same two-event rule as recordTimer: one event per enabled program name.
        if (mDcmConfiguration.shouldRecordMetricsForDefaultProgramName()) {
            final MetricEvent metricEvent = mMetricsFactory.createMetricEvent(DEFAULT_PROGRAM_NAME, metricGroup);
            metricEvent.incrementCounter(metric, value);
            addPivotsAndRecord(metricEvent);
        }
        
        if (mProgramName != null && mDcmConfiguration.shouldRecordMetricsForAlternateProgramName()) {
            final MetricEvent metricEvent = mMetricsFactory.createMetricEvent(mProgramName, metricGroup);
            metricEvent.incrementCounter(metric, value);
            addPivotsAndRecord(metricEvent);
        }
    }
    
    /**
     * All four pivots are always added, so every event has the same string keys. The
     * default-program event also carries the "programName" pivot, holding the alternate name or
     * NO_DATA.
     */
    private void addPivotsAndRecord(final MetricEvent metricEvent) {
        MetricEvent newMetricEvent = metricEvent;
        newMetricEvent = addPivots(newMetricEvent, "appVersion", mBuildName);
        newMetricEvent = addPivots(newMetricEvent, "householdRole", sCurrentRole);
        newMetricEvent = addPivots(newMetricEvent, "vcrPivot", sVcrPivot);
        newMetricEvent = addPivots(newMetricEvent, "programName", mProgramName);
        
        mMetricsFactory.record(newMetricEvent);
    }
    
    private MetricEvent addPivots(final MetricEvent metricEvent, final String pivotName, final String pivotValue) {
        // Null pivots become NO_DATA rather than being omitted.
        final String pivotValueResolved = (pivotValue != null) ? pivotValue : NO_DATA;
        metricEvent.addString(pivotName, pivotValueResolved);
        return metricEvent;
    }

    /**
     * Sets the VcrPivot.
     * @param vcrPivot Current VCR pivot.
     */
    public static void setVcrPivot(@Nullable final String vcrPivot) {
        // Null is accepted and clears the pivot, which then reports as NO_DATA.
        sVcrPivot = vcrPivot;
    }

    /**
     * Sets the current role.
     * @param currentRole Current role.
     */
    public static void setCurrentRole(@Nonnull final String currentRole) {
        // Null is rejected, so once a role is set it can be replaced but never cleared back to
        // NO_DATA.
        sCurrentRole = Preconditions.checkNotNull(currentRole, "role");
    }
}
