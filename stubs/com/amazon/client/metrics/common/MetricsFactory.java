// Stand-in for the device metrics client library (com.amazon.client.metrics.common), served only as
// an AAR bound to a device service. Members the app calls only; recorded events go to logcat.
package com.amazon.client.metrics.common;

public interface MetricsFactory {
    MetricEvent createMetricEvent(String program, String source);

    void record(MetricEvent event, Priority priority);

    void record(MetricEvent event, Priority priority, Channel channel);

    String getSessionID();
}
