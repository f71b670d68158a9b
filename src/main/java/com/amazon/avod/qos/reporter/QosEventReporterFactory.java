/*
 * Builds QoS event reporters for the playback framework from dependencies gathered once in the
 * constructor: the executor, event manager, device resources and a common metrics context. Each
 * public factory method creates its own QoSMetricEventSender. newQosEventReporter builds one
 * ReporterContext and one sender and hands both to every sub-reporter it initializes, so the
 * content-management, license, playback and per-fragment reporters share session state and
 * dispatch through the same sender. Reporters that take a context are initialized with it before
 * being returned or wrapped.
 */
package com.amazon.avod.qos.reporter;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.platform.ExternalDevices;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.playback.capability.BatteryInfo;
import com.amazon.avod.playback.capability.BatteryInfoProvider;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.model.QosClientContext;
import com.amazon.avod.qos.model.internal.QosCommonMetricsContext;
import com.amazon.avod.qos.model.internal.ReporterContext;
import com.amazon.avod.qos.reporter.internal.PlatformMetricsEventSender;
import com.amazon.avod.qos.reporter.internal.QoSMetricEventSender;
import com.amazon.avod.qos.reporter.internal.SmoothStreamingEventReporter;
import com.amazon.avod.qos.reporter.internal.SmoothStreamingNoOpReporter;
import com.amazon.avod.qos.reporter.internal.StandaloneEventReporter;
import com.amazon.avod.session.SessionManager;
import com.amazon.avod.util.DLog;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Provider;

/**
 * This class should only be used internally by the playback framework.
 */
public class QosEventReporterFactory implements EventReporterFactory {
    /**
     * Reads the process-wide QoSConfig instance; every reporter, context and sender built here
     * receives this same config.
     */
    private final QoSConfig mConfig = QoSConfig.INSTANCE;
    private final ExecutorService mExecutor;
    private final EventManager mEventManager;
    private final ExternalDevices mExternalDevices;
    private final Provider<BatteryInfo> mBatteryInfoProvider;
    /**
     * Built once in the constructor and passed to every ReporterContext and standalone reporter
     * this factory creates.
     */
    private final QosCommonMetricsContext mCommonMetricsContext;
    private final DeviceResources mDeviceResources;
    private final MediaSystemSharedContext mContext;

    @Inject
    public QosEventReporterFactory(final MediaSystemSharedContext context,
            final ExternalDevices externalDevices,
            final BatteryInfoProvider batteryInfoProviderProvider) {
        mContext = context;
        mExecutor = context.getExecutorService();
        mExternalDevices = externalDevices;
        mBatteryInfoProvider = batteryInfoProviderProvider;
        mEventManager = EventManager.getInstance();
        mDeviceResources = DeviceResources.getInstance();
        mCommonMetricsContext = new QosCommonMetricsContext(context.getAppContext(),
                context.getDeviceConfiguration(), context.getDeviceIdentity(),
                NetworkConnectionManager.getInstance(), SessionManager.getInstance());
    }

    @Override
    public StandaloneEventReporter newStandaloneEventReporter(final String eventType) {
        // A standalone reporter gets its own sender and no ReporterContext; only the common
        // metrics context and the event type are passed to it.
        final QoSMetricEventSender qosMetricEventSender = new QoSMetricEventSender(mEventManager,
                mConfig);

        return new StandaloneEventReporter(mCommonMetricsContext, eventType, qosMetricEventSender);
    }

    @Nonnull
    public PlaybackEventReporter newSimpleQosEventReporter(final QosClientContext clientContext) {
        // Each call builds a fresh ReporterContext, so two reporters created through this method
        // do not share session state.
        final ReporterContext reporterContext = new ReporterContext(mConfig, mExecutor, mCommonMetricsContext, clientContext);
        final QoSMetricEventSender metricsEventSender = new QoSMetricEventSender(mEventManager, mConfig);
        return newSimpleQosEventReporter(reporterContext, metricsEventSender);
    }

    private PlaybackEventReporter newSimpleQosEventReporter(final ReporterContext reporterContext,
            final QoSMetricEventSender qosMetricEventSender) {
        // A new platform metrics sender is made for each playback reporter, unlike the QoS sender,
        // which the caller supplies and may share.
        final PlatformMetricsEventSender platformMetricsEventSender =
                new PlatformMetricsEventSender(mContext.getAppContext());
        final PlaybackEventReporter eventReporter = new PlaybackEventReporter(mConfig,
                qosMetricEventSender, platformMetricsEventSender, mExternalDevices,
                mBatteryInfoProvider, mDeviceResources, mContext);

        // The reporter is bound to the given context before it is returned, so callers never
        // receive an uninitialized reporter.
        eventReporter.initialize(reporterContext);
        return eventReporter;
    }

    @Nonnull
    public CompositeSmoothStreamingEventReporter newQosEventReporter(final QosClientContext clientContext) {
        final ReporterContext reporterContext = new ReporterContext(mConfig, mExecutor, mCommonMetricsContext, clientContext);
        final QoSMetricEventSender metricsEventSender = new QoSMetricEventSender(mEventManager, mConfig);

        final ContentManagementEventReporter cmReporter = new ContentManagementEventReporter(mConfig, metricsEventSender);
        cmReporter.initialize(reporterContext);

        final LicenseAcquisitionEventReporter licenseAcquisitionEventReporter = new LicenseAcquisitionEventReporter(metricsEventSender);
        licenseAcquisitionEventReporter.initialize(reporterContext);

        // For downloads, where isPlayback is false, no playback reporter is created and the
        // composite receives null in that slot.
        final PlaybackEventReporter playbackEventReporter = clientContext.isPlayback() ?
                newSimpleQosEventReporter(reporterContext, metricsEventSender) : null;

        final SmoothStreamingReporter smoothStreamingReporter;

        // The no-op reporter is chosen only when both conditions hold: playback always gets the
        // real per-fragment reporter, while a download gets it only if
        // reportPerFragmentMetricsOnDownload returns true.
        if (!clientContext.isPlayback() && !mConfig.reportPerFragmentMetricsOnDownload()) {
            smoothStreamingReporter = new SmoothStreamingNoOpReporter();
        } else {
            final SmoothStreamingEventReporter smoothStreamingEventReporter =
                    new SmoothStreamingEventReporter(mConfig, metricsEventSender, mContext);

            smoothStreamingEventReporter.initialize(reporterContext);
            smoothStreamingReporter = smoothStreamingEventReporter;
        }

        // Logging both IDs together lets the primitive session ID generated in the reporter
        // context be matched to the client's user watch session.
        DLog.logf("Primitive Session ID: %s, User Watch Session ID: %s",
                reporterContext.getPrimitiveSessionId(), clientContext.getUserWatchSessionId());

        // The content-management, license, playback and per-fragment reporters passed here share
        // reporterContext and metricsEventSender; the no-op variant is constructed without either.
        return new CompositeSmoothStreamingEventReporter(playbackEventReporter, cmReporter,
                licenseAcquisitionEventReporter, smoothStreamingReporter);
    }


}
