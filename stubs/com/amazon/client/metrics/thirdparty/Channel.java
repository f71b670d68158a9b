// Stand-in for the device metrics client's upload channel (com.amazon.client.metrics.thirdparty.Channel).
package com.amazon.client.metrics.thirdparty;

public enum Channel {
    ANONYMOUS, NON_ANONYMOUS
}
