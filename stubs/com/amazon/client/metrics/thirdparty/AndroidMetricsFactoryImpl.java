// Stand-in for the device metrics client's AndroidMetricsFactoryImpl
// (com.amazon.client.metrics.thirdparty). There is no metrics service here: the one factory keeps
// every recorded event in memory, in order, where it can be read back.
package com.amazon.client.metrics.thirdparty;

import android.content.Context;

import com.amazon.client.metrics.thirdparty.transport.OAuthHelper;

import java.util.ArrayList;
import java.util.List;

public final class AndroidMetricsFactoryImpl implements MetricsFactory {
    private static final AndroidMetricsFactoryImpl INSTANCE = new AndroidMetricsFactoryImpl();

    private final List<MetricEvent> mRecorded = new ArrayList<>();
    private MetricsConfiguration mMetricsConfiguration;
    private OAuthHelper mOAuthHelper;
    private String mDeviceType;
    private String mDeviceId;

    private AndroidMetricsFactoryImpl() {
    }

    public static MetricsFactory getInstance(Context context) {
        return INSTANCE;
    }

    public static void setMetricsConfiguration(MetricsConfiguration metricsConfiguration) {
        INSTANCE.mMetricsConfiguration = metricsConfiguration;
    }

    public static void setOAuthHelper(Context context, OAuthHelper oAuthHelper) {
        INSTANCE.mOAuthHelper = oAuthHelper;
    }

    public static void setDeviceType(Context context, String deviceType) {
        INSTANCE.mDeviceType = deviceType;
    }

    public static void setDeviceId(Context context, String deviceId) {
        INSTANCE.mDeviceId = deviceId;
    }

    /** The events recorded so far, oldest first. */
    public static List<MetricEvent> getRecordedEvents() {
        synchronized (INSTANCE.mRecorded) {
            return new ArrayList<>(INSTANCE.mRecorded);
        }
    }

    @Override
    public MetricEvent createMetricEvent(String program, String source) {
        return new MetricEvent(program, source);
    }

    @Override
    public void record(MetricEvent event) {
        record(event, Priority.NORMAL, Channel.ANONYMOUS);
    }

    @Override
    public void record(MetricEvent event, Priority priority, Channel channel) {
        synchronized (mRecorded) {
            mRecorded.add(event);
        }
    }
}
