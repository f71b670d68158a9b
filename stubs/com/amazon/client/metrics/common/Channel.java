// Stand-in for the device metrics client library (com.amazon.client.metrics.common), served only as
// an AAR bound to a device service. Members the app calls only; recorded events go to logcat.
package com.amazon.client.metrics.common;

public enum Channel {
    ANONYMOUS,
    NON_ANONYMOUS
}
