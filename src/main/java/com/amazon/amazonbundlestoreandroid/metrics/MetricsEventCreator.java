/*
 * Static builders for the two updater events, each filled with custom attributes, counters and a
 * timer, ready for a MetricsConnector to record. Both read shared state from SessionSharedPrefs
 * and Utilities.
 */
package com.amazon.amazonbundlestoreandroid.metrics;

import android.content.Context;
import android.text.TextUtils;

import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.amazon.amazonbundlestoreandroid.util.Utilities;

import java.util.HashMap;
import java.util.Map;

public class MetricsEventCreator {
    public static ABSMetricsEvent getUpdateSuccessfulEvent(int previousBundleVersionCode, Context context, long bundleConstructionTime) {
        ABSMetricsEvent absMetricsEvent;
        SessionSharedPrefs sessionSharedPrefs = SessionSharedPrefs.getInstance();
        // The version code stored in prefs is the current one. For example, previous 5 and current
        // 4 gives rollbackSuccessful, while 4 and 4 or 4 and 5 gives updateSuccessful.
        if (previousBundleVersionCode > sessionSharedPrefs.getBundleVersionCode()) {
            absMetricsEvent = new ABSMetricsEvent(ABSMetricsConstants.EventNames.ROLLBACK_SUCCESSFUL, ABSMetricsConstants.DCMComponentNames.UPDATER);
        } else {
            absMetricsEvent = new ABSMetricsEvent(ABSMetricsConstants.EventNames.UPDATE_SUCCESSFUL, ABSMetricsConstants.DCMComponentNames.UPDATER);
        }
        Map<String, Object> customMap = new HashMap<>();
        // addCommonAttributes returns the map to use, so its result replaces the local reference.
        customMap = Utilities.addCommonAttributes(customMap);
        customMap.put(ABSMetricsConstants.EventConstants.CONNECTION_TYPE, Utilities.getNetworkType(context));
        absMetricsEvent.setCustomEntries(customMap);

        Map<String, Double> counterMap = new HashMap<>();
        counterMap.put(ABSMetricsConstants.EventConstants.COUNT, 1.0d);
        // The retry count from prefs is cast to double because counter maps hold Double values.
        counterMap.put(ABSMetricsConstants.EventConstants.NO_OF_RETRIES, (double) sessionSharedPrefs.getNoOfRetries());
        absMetricsEvent.setCounterEntries(counterMap);

        Map<String, Double> timerMap = new HashMap<>();
        // The construction time given by the caller is recorded under DownloadTime.
        timerMap.put(ABSMetricsConstants.EventConstants.DOWNLOAD_TIME, (double) bundleConstructionTime);
        absMetricsEvent.setTimerEntries(timerMap);

        return absMetricsEvent;
    }

    public static ABSMetricsEvent getUpdateFailureEvent(Context context, String errorMessage, String metricsEventType, int responseCode, long bundleConstructionTime) {
        ABSMetricsEvent absMetricsEvent = new ABSMetricsEvent(ABSMetricsConstants.EventNames.FAILURE, ABSMetricsConstants.DCMComponentNames.UPDATER);
        Map<String, Object> customMap = new HashMap<>();
        customMap.put(ABSMetricsConstants.EventConstants.TYPE, metricsEventType);
        customMap.put(ABSMetricsConstants.EventConstants.CONNECTION_TYPE, Utilities.getNetworkType(context));
        // The response code is stored boxed as an Integer and is sent as a string when recorded.
        customMap.put(ABSMetricsConstants.EventConstants.ERROR_RESPONSE_CODE, responseCode);
        // An empty or null message becomes "no errorMessage", so the errorMessage segment of the
        // component name is never blank.
        customMap.put(ABSMetricsConstants.EventConstants.ERROR_MESSAGE, TextUtils.isEmpty(errorMessage)? "no errorMessage":errorMessage);
        // Common attributes are added after the failure-specific entries, the reverse of the order
        // used for success events.
        customMap = Utilities.addCommonAttributes(customMap);
        absMetricsEvent.setCustomEntries(customMap);

        Map<String, Double> counterMap = new HashMap<>();
        counterMap.put(ABSMetricsConstants.EventConstants.COUNT, 1.0d);
        if (!TextUtils.isEmpty(errorMessage)) {
            // The raw message itself is used as a counter key, so each distinct non-empty message
            // gets its own count of 1.
            counterMap.put(errorMessage, 1.0d);
        }
        absMetricsEvent.setCounterEntries(counterMap);

        Map<String, Double> timerMap = new HashMap<>();
        // Failure timings go under Time, while success events use DownloadTime.
        timerMap.put(ABSMetricsConstants.EventConstants.TIME, (double) bundleConstructionTime);
        absMetricsEvent.setTimerEntries(timerMap);
        return absMetricsEvent;
    }
}
