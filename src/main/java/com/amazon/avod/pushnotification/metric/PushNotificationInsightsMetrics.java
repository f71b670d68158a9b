/*
 * Names the push notification insight events (shown, interacted, received, error and dismissed),
 * each mapped to the lowercase string that getMetric returns. DISMISSED maps to "dismiss".
 */
package com.amazon.avod.pushnotification.metric;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum PushNotificationInsightsMetrics {
    SHOWN("shown"),
    INTERACTED("interacted"),
    RECEIVED("received"),
    ERROR("error"),
    DISMISSED("dismiss");

    private final String mMetric;

    PushNotificationInsightsMetrics(@Nonnull final String metric) {
        mMetric = Preconditions.checkNotNull(metric, "metric");
    }

    public String getMetric() {
        return mMetric;
    }
}
