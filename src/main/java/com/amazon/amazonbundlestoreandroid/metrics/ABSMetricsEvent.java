/*
 * Carries one metrics record: an event name, a component name, a creation time, a priority and
 * optional maps of custom, counter and timer values. MetricsEventCreator fills it in, and
 * DCMMetricsConnector turns it into a platform MetricEvent.
 */
package com.amazon.amazonbundlestoreandroid.metrics;

import com.amazon.client.metrics.thirdparty.Priority;

import java.util.Map;

// ABSMetricsEvent class has fields that need to be logged in our metrics
// Like specific counters, timers and entries
// Also the metrics event record function will be called with this class
public class ABSMetricsEvent {
    /**
     * Each map stays null until its setter is called, and readers check for null before iterating.
     */
    private Map<String, Double> counterEntries;
    private Map<String, Object> customEntries;
    private Map<String, Double> timerEntries;
    /**
     * Set once in the constructor from the wall clock, in milliseconds.
     */
    private long eventDate;
    /**
     * Events are recorded at HIGH priority unless setPriority is called.
     */
    private Priority priority = Priority.HIGH;

    private String eventName;
    private String componentName;

    public ABSMetricsEvent(String eventName, String componentName) {
        this.eventName = eventName;
        this.eventDate = System.currentTimeMillis();
        this.componentName = componentName;
    }

    public long getEventDate() {
        return this.eventDate;
    }

    public Map<String, Double> getCounterEntries() {
        return counterEntries;
    }

    public ABSMetricsEvent setCounterEntries(Map<String, Double> counterEntries) {
        this.counterEntries = counterEntries;
        return this;
    }

    public Map<String, Double> getTimerEntries() {
        return timerEntries;
    }

    public ABSMetricsEvent setTimerEntries(Map<String, Double> timerEntries) {
        this.timerEntries = timerEntries;
        return this;
    }

    public Priority getPriority() {
        return priority;
    }

    public ABSMetricsEvent setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public String getEventName() {
        return eventName;
    }

    public String getComponentName() {
        // Begins with the plain component name and adds '@'-separated key:value pairs only when
        // custom entries exist. Example: Updater with updateFailed, AppId a1, EnvId e1, BundleId
        // b1, BundleVersion 3 gives
        // "Updater@eventName:updateFailed@appId:a1@envId:e1@bundleId:b1@bundleVersion:3". A
        // missing key appends "null".
        StringBuilder comp = new StringBuilder(this.componentName);
        if (customEntries != null) {
            // trim removes the leading space, so each label is the bare word, such as "envId".
            String envId = " envId".trim();
            String appId = " appId".trim();
            // This local shadows the eventName field, and the field is read explicitly as
            // this.eventName below.
            String eventName = " eventName".trim();
            String errorType = " errorType".trim();
            String errorMessage = " errorMessage".trim();
            String bundleId = " bundleId".trim();
            String bundleVersion = " bundleVersion".trim();
            comp.append("@")
                    .append(eventName).append(":")
                    .append(this.eventName)
                    .append("@")
                    .append(appId).append(":")
                    .append(customEntries.get(ABSMetricsConstants.EventConstants.APP_ID))
                    .append("@")
                    .append(envId).append(":")
                    .append(customEntries.get(ABSMetricsConstants.EventConstants.ENV_ID))
                    .append("@")
                    .append(bundleId).append(":")
                    .append(customEntries.get(ABSMetricsConstants.EventConstants.BUNDLE_ID))
                    .append("@")
                    .append(bundleVersion).append(":")
                    .append(customEntries.get(ABSMetricsConstants.EventConstants.BUNDLE_VERSION));
            // Only events that carry a TYPE entry get the errorType and errorMessage segments.
            // MetricsEventCreator sets TYPE itself only for failure events.
            if (customEntries.get(ABSMetricsConstants.EventConstants.TYPE) != null) {
                comp.append("@")
                        .append(errorType).append(":")
                        .append(customEntries.get(ABSMetricsConstants.EventConstants.TYPE));
                comp.append("@")
                        .append(errorMessage).append(":")
                        .append(customEntries.get(ABSMetricsConstants.EventConstants.ERROR_MESSAGE));
            }
        }
        return comp.toString();
    }

    public Map<String, Object> getCustomEntries() {
        return customEntries;
    }

    /**
     * Unlike the other setters, this returns void, so it cannot be chained.
     */
    public void setCustomEntries(Map<String, Object> customEntries) {
        this.customEntries = customEntries;
    }

    @Override
    public String toString() {
        // A debug dump: the event name, then one key=value line per entry of each map, then the
        // full component name.
        return eventName + "\n" + mapToString(customEntries) + mapToString(counterEntries) + mapToString(timerEntries) + "\n" + getComponentName();
    }

    private String mapToString(Map map) {
        StringBuilder s = new StringBuilder();
        if (map != null) {
            for (Object key : map.keySet()) {
                // The empty-string append has no effect, so each entry becomes "key=value"
                // followed by a newline.
                s.append("").append(key).append("=").append(map.get(key)).append("\n");
            }
        }
        return s.toString();
    }
}
