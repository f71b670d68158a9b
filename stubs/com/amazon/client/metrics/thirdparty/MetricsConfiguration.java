// Stand-in for the device metrics client's MetricsConfiguration (com.amazon.client.metrics.thirdparty):
// the settings an app hands the factory when it configures metrics itself. There is no upload here,
// so the factory only keeps it.
package com.amazon.client.metrics.thirdparty;

public class MetricsConfiguration {
    private final String mDeviceType;

    public MetricsConfiguration(String deviceType) {
        mDeviceType = deviceType;
    }

    public String getDeviceType() {
        return mDeviceType;
    }
}
