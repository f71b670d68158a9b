// Stand-in for the device metrics client library (com.amazon.client.metrics.common), served only as
// an AAR bound to a device service. Members the app calls only; recorded events go to logcat.
package com.amazon.client.metrics.common;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class AndroidMetricsFactoryImpl implements MetricsFactory {
    private static final String TAG = "DeviceMetrics";
    private static AndroidMetricsFactoryImpl sInstance;

    private final String mSessionId = UUID.randomUUID().toString();

    public static synchronized MetricsFactory getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new AndroidMetricsFactoryImpl();
        }
        return sInstance;
    }

    @Override
    public MetricEvent createMetricEvent(final String program, final String source) {
        return new MetricEvent(program, source);
    }

    @Override
    public void record(final MetricEvent event, final Priority priority) {
        record(event, priority, Channel.ANONYMOUS);
    }

    @Override
    public void record(final MetricEvent event, final Priority priority, final Channel channel) {
        Log.i(TAG, priority + " " + channel + " " + event);
    }

    @Override
    public String getSessionID() {
        return mSessionId;
    }
}
