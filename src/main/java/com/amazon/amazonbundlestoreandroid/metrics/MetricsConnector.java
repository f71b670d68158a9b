package com.amazon.amazonbundlestoreandroid.metrics;

import android.content.Context;

/**
 * Where the update manager records its success and failure events.
 */
public interface MetricsConnector {
    void onRecordEvent(ABSMetricsEvent event);

    void setContext(Context context);
}
