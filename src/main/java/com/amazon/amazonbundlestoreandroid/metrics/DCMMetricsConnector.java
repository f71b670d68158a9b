/*
 * Sends ABSMetricsEvent objects to the platform metrics factory. The constructor gets the factory
 * and, when the session is not already using DCM, applies a default configuration. onRecordEvent
 * copies the event's strings, timers and counters into a MetricEvent and records it, but only
 * while session metrics tracking is on.
 */
package com.amazon.amazonbundlestoreandroid.metrics;

import android.content.Context;
import android.text.TextUtils;

import com.amazon.amazonbundlestoreandroid.util.SessionSharedPrefs;
import com.amazon.amazonbundlestoreandroid.util.Utilities;
import com.amazon.client.metrics.thirdparty.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.thirdparty.Channel;
import com.amazon.client.metrics.thirdparty.MetricEvent;
import com.amazon.client.metrics.thirdparty.MetricsFactory;

import java.util.HashMap;
import java.util.Map;

public class DCMMetricsConnector implements MetricsConnector {
    private Context context;
    private String serviceName;
    private MetricsFactory metrics;
    private Map<String, String> pivots = new HashMap<>();

    public DCMMetricsConnector(Context context, String serviceName) {
        this.context = context;
        this.serviceName = serviceName;
        // Runs inside the constructor, so metrics is assigned before any onRecordEvent call.
        onInitialize();
    }


    private void onInitialize() {

        // The factory is taken from the context given at construction. setContext later does not
        // replace it.
        metrics = AndroidMetricsFactoryImpl.getInstance(context);

        try {
            // The default configuration, OAuth helper, device type and device id are set only when
            // getUsingDCM is false. Otherwise the factory's existing settings are left alone.
            if(!SessionSharedPrefs.getInstance().getUsingDCM()) {
                DefaultDCMConfiguration configuration = new DefaultDCMConfiguration();
                AndroidMetricsFactoryImpl.setMetricsConfiguration(configuration.getMetricsConfiguration());
                AndroidMetricsFactoryImpl.setOAuthHelper(context, configuration.getOAuthHelper());
                AndroidMetricsFactoryImpl.setDeviceType(context, configuration.getDeviceType());
                AndroidMetricsFactoryImpl.setDeviceId(context, SessionSharedPrefs.getInstance().getDeviceId());
            }
        } catch (Exception e) {
            // Setup errors are logged and not rethrown, so construction still succeeds and later
            // recording uses whatever state the factory is in.
            Utilities.printError("[ABS Exception] Metrics initialization error.", e);
        }
    }

    protected void onBeginSession() {
    }

    protected void onEndSession() {
    }

    @Override
    public void onRecordEvent(ABSMetricsEvent event) {
        // Creates an event with the given serviceName and event
        if (SessionSharedPrefs.getInstance().getTrackMetrics()) {
            Utilities.printLog("serviceName = " + serviceName + "   event = " + event);
            // The component name may carry the encoded event, app, env and bundle details built by
            // getComponentName.
            MetricEvent metricEvent = metrics.createMetricEvent(this.serviceName, event.getComponentName());
            // If the factory returns no event, nothing is recorded and no error is reported.
            if (metricEvent != null) {
                metricEvent.addString(ABSMetricsConstants.EventConstants.EVENT_NAME, event.getEventName());
                metricEvent.addString(ABSMetricsConstants.EventConstants.EVENT_TIMESTAMP, Long.toString(event.getEventDate()));

                if (event.getTimerEntries() != null) {
                    Map<String, Double> map = event.getTimerEntries();
                    for (String key : map.keySet()) {
                        metricEvent.addTimer(key, map.get(key));
                    }
                }

                if (event.getCustomEntries() != null) {
                    Map<String, Object> map = event.getCustomEntries();
                    for (String key : map.keySet()) {
                        // String.valueOf turns a null value into the text "null", which is not
                        // empty, so only values that print as "" are skipped.
                        String value = String.valueOf(map.get(key)); // null check for value becomes redundant
                        if (!TextUtils.isEmpty(value))
                            metricEvent.addString(key, value);
                    }
                }

                if (event.getCounterEntries() != null) {
                    Map<String, Double> map = event.getCounterEntries();
                    for (String key : map.keySet()) {
                        metricEvent.addCounter(key, map.get(key));
                    }
                }
                // Recording failures are logged and swallowed, so callers never see an exception
                // from here.
                try {
                    // Records an event with the given priority
                    metrics.record(metricEvent, event.getPriority(), Channel.ANONYMOUS);
                } catch (Exception e) {
                    Utilities.printError("[ABS Exception] Metrics recording error ", e);
                }
            }
        }
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }
}
