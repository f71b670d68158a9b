// Stand-in for the device metrics client library (com.amazon.client.metrics.common), served only as
// an AAR bound to a device service. Members the app calls only; recorded events go to logcat.
package com.amazon.client.metrics.common;

public enum Priority {
    RESERVED_FOR_LOCATION_SERVICE,
    RESERVED_FOR_NON_ANONYMOUS_METRICS,
    CRITICAL,
    HIGH,
    NORMAL
}
