// Stand-in for the device metrics client's MetricsFactory (com.amazon.client.metrics.thirdparty):
// makes metric events and records them.
package com.amazon.client.metrics.thirdparty;

public interface MetricsFactory {
    MetricEvent createMetricEvent(String program, String source);

    void record(MetricEvent event);

    void record(MetricEvent event, Priority priority, Channel channel);
}
