// Stand-in for the device metrics client's record priority (com.amazon.client.metrics.thirdparty.Priority).
package com.amazon.client.metrics.thirdparty;

public enum Priority {
    NORMAL, HIGH, CRITICAL
}
