/*
 * Wraps a PlaybackEventReporter given at construction and forwards each overridden reporting call
 * to it unchanged, so this class holds no state of its own beyond that delegate. The added helpers
 * for plugins, subtitles, dialogs and ref data build event type and subtype strings by
 * concatenation and then call the same delegate, either directly or through this class's own
 * overrides. Instances from outside the package come from the nested Factory, because the
 * constructor is package-private.
 */
package com.amazon.avod.playbackclient.reporting;

import com.amazon.avod.clickstream.RefData;
import com.amazon.avod.clickstream.util.RefDataUtils;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.plugin.reporting.PluginErrorType;
import com.amazon.avod.media.download.plugin.reporting.SubtitleChangeEvent;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackEventReporterBase;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * MetricEventReporter helps application that uses Playback and/or PlaybackPlugin to report QoS metrics.
 */
public class MetricEventReporter extends PlaybackEventReporterBase {

    /**
     * Every report and getter in this class ends in a call on this delegate; the constructor check
     * keeps it non-null.
     */
    private final PlaybackEventReporter mPlaybackEventReporter;

    /**
     * Prefix joined to dialog messages with a colon, so message "Timeout" becomes the event type
     * "Dialog:Timeout".
     */
    private static final String DIALOG_QOS_EVENT_SUBTYPE = "Dialog";

    /**
     * Package-visible fixed event type used by reportPluginEvent; the plugin-specific part of the
     * event goes into the subtype instead.
     */
    static final String PLUGIN_QOS_EVENT_TYPE = "PlaybackPlugin";

    /**
     * A null reporter fails here with a NullPointerException rather than on the first report.
     */
    MetricEventReporter(@Nonnull final PlaybackEventReporter playbackEventReporter) {
        mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
    }

    @Override
    public void reportMetric(@Nonnull final String eventType, @Nullable final String eventSubtype,
            @Nullable final TimeSpan elapsedTime, @Nullable final String state, @Nullable final String reason) {
        mPlaybackEventReporter.reportMetric(eventType, eventSubtype, elapsedTime, state, reason);
    }

    @Override
    public void reportMetric(@Nonnull final String eventType, @Nullable final String eventSubtype,
            @Nonnull final String uuidType, @Nonnull final String uuid, @Nullable final String message,
            @Nullable final String category, @Nullable final String subCategory, @Nullable final String errorCode) {
        mPlaybackEventReporter.reportMetric(eventType, eventSubtype, uuidType, uuid, message, category, subCategory, errorCode);
    }

    @Override
    public void reportStreamSwitch(@Nonnull final String fromStreamType, @Nonnull final String fromStreamBps,
            @Nonnull final String toStreamType, @Nonnull final String toStreamBps, @Nullable final String reason) {
        mPlaybackEventReporter.reportStreamSwitch(fromStreamType, fromStreamBps, toStreamType, toStreamBps, reason);
    }

    /**
     * A non-null dialogName selects the five-argument reportError with userInitiated false, with
     * subType as category, dialogType as error code and dialogName as dialog type. Without a name,
     * the three-argument form is used, with subType as message.
     */
    public void reportDialogShown(@Nonnull final String message, @Nonnull final String subType, @Nullable final String dialogType, @Nullable final String dialogName) {
        if (dialogName != null) {
            reportError(DIALOG_QOS_EVENT_SUBTYPE + ":" + message, subType, dialogType, dialogName, false);
        } else {
            reportError(DIALOG_QOS_EVENT_SUBTYPE + ":" + message, subType, dialogType);
        }
    }

    @Override
    public void reportError(@Nonnull final String eventType, @Nonnull final String message, @Nullable final String dialogType) {
        mPlaybackEventReporter.reportError(eventType, message, dialogType);
    }

    @Override
    public void reportError(@Nonnull final String errorType, @Nonnull final String errorCategory, @Nullable final String errorCode,
            @Nonnull final String dialogType, final boolean userInitiated) {
        mPlaybackEventReporter.reportError(errorType, errorCategory, errorCode, dialogType, userInitiated);
    }

    @Override
    public void reportFeatureAvailability(@Nonnull final String feature, final boolean available) {
        mPlaybackEventReporter.reportFeatureAvailability(feature, available);
    }

    /**
     * Overload of the override above, differing only in the last parameter type, so a call passing
     * a bare null literal there would not compile as ambiguous. The RefData is reduced to a ref
     * marker, which is sent as the switch reason.
     */
    public void reportStreamSwitch(@Nonnull final String fromStreamType, @Nonnull final String fromStreamBps,
            @Nonnull final String toStreamType, @Nonnull final String toStreamBps, @Nullable final RefData refData) {
        final String refMarker = RefDataUtils.getRefMarker(refData);
        mPlaybackEventReporter.reportStreamSwitch(fromStreamType, fromStreamBps, toStreamType, toStreamBps, refMarker);
    }

    @Override
    public void appendReportingTag(@Nonnull final String tagName, @Nonnull final String tagKey, @Nonnull final String tagValue) {
        mPlaybackEventReporter.appendReportingTag(tagName, tagKey, tagValue);
    }

    @Override
    public void appendReportingTag(@Nonnull final String tagKey, @Nonnull final String tagValue) {
        mPlaybackEventReporter.appendReportingTag(tagKey, tagValue);
    }

    @Override
    @Nonnull
    public String getUserWatchSessionId() {
        return mPlaybackEventReporter.getUserWatchSessionId();
    }

    @Override
    @Nonnull
    public String getPrimitiveSessionId() {
        return mPlaybackEventReporter.getPrimitiveSessionId();
    }

    @Override
    public @Nullable String getUrlSetId() {
        return mPlaybackEventReporter.getUrlSetId();
    }

    @Override
    public void setPlaybackReferrer(final String refMarker) {
        mPlaybackEventReporter.setPlaybackReferrer(refMarker);
    }

    @Override
    public MetricsBuilder createMetricsBuilder() {
        return mPlaybackEventReporter.createMetricsBuilder();
    }

    /**
     * Set the playback refdata, to be sent along with all QoS.
     */
    public void setPlaybackRefData(final RefData refData) {
        // Routes through this class's own setPlaybackReferrer, which forwards the derived ref
        // marker to the delegate.
        setPlaybackReferrer(RefDataUtils.getRefMarker(refData));
    }

    /**
     * Use to report whether a particular plugin is available.
     * The plugin name is reported as the feature.
     */
    public void reportPluginAvailability(@Nonnull final String pluginName, final boolean available) {
        // Same delegate call as reportFeatureAvailability, with the plugin name used as the
        // feature.
        mPlaybackEventReporter.reportFeatureAvailability(pluginName, available);
    }

    /**
     * Use to report whether a plugin has been downloaded successfully.
     * Event type is set to the plugin name, and event sub-type is set to "DownloadSuccessful".
     */
    public void reportPluginDownloadSuccessful(@Nonnull final String pluginName, @Nonnull final TimeSpan downloadTimeTaken, @Nullable final String downloadMethod) {
        // A null download time throws before anything is reported. The download method is sent in
        // the state slot and the reason slot stays null.
        Preconditions.checkNotNull(downloadTimeTaken, "elapsedTime");
        mPlaybackEventReporter.reportMetric(pluginName, "DownloadSuccessful", downloadTimeTaken, downloadMethod, null);
    }

    /**
     * Report a subtitle change related metric.
     * The event sub-type is provided by the change event.
     */
    public void reportSubtitleChange(@Nonnull final String eventType, @Nonnull final SubtitleChangeEvent changeEvent, @Nullable final String reason) {
        Preconditions.checkNotNull(changeEvent, "changeEvent");
        // The language tag is appended only when the change enables subtitles, and before the
        // metric is sent; an absent language is tagged as "unknown".
        if (changeEvent.isEnabled()) {
            mPlaybackEventReporter.appendReportingTag("subtitleLanguage", changeEvent.getLanguage().or("unknown"));
        }
        // The caller's reason is placed in the state slot, not the reason slot, which is always
        // null here.
        mPlaybackEventReporter.reportMetric(eventType,
                changeEvent.getEventSubtype(),
                null /*timeSpan*/,
                reason /*state*/,
                null /*reason*/);
    }

    /**
     * Use to report an error event.
     */
    public void reportPluginError(@Nonnull final String pluginQoSEventName, @Nonnull final PluginErrorType errorCause, @Nonnull final String errorCategory, @Nullable final String errorMessage) {
        Preconditions.checkNotNull(pluginQoSEventName, "eventType");
        Preconditions.checkNotNull(errorCause, "errorType");

        // Name and cause subtype are joined with no separator, so name "Foo" and subtype "Failure"
        // give error type "FooFailure". The category and message fill the second and third
        // positions of the three-argument reportError.
        final String errorType = pluginQoSEventName + errorCause.getEventSubtype();
        mPlaybackEventReporter.reportError(errorType, errorCategory, errorMessage);
    }

    /**
     * Use to report an event. By convention, it will only create a 'reportMetric' call. If you want to report an error, use the dedicated reportPluginError call.
     * Event type is set to {@link MetricEventReporter#PLUGIN_QOS_EVENT_TYPE}.
     */
    public void reportPluginEvent(@Nonnull final String pluginQoSEventName, @Nonnull final PluginEventType pluginEventType, @Nullable final TimeSpan timeSpan, @Nullable final String note) {
        Preconditions.checkNotNull(pluginQoSEventName, "pluginName");
        Preconditions.checkNotNull(pluginEventType, "pluginEventType");
        // Goes through this class's reportMetric rather than the delegate directly. Example: name
        // "Foo" with event name "Start" gives subtype "FooStart" under type "PlaybackPlugin"; the
        // note is sent as the state.
        this.reportMetric(PLUGIN_QOS_EVENT_TYPE, pluginQoSEventName + pluginEventType.getEventName(), timeSpan, note, null);
    }

    /**
     * Represents an event happened within a plugin
     */
    public interface PluginEventType {
        /**
         * Corresponding event name
         *
         * @return event name
         */
        @Nonnull
        String getEventName();
    }

    /**
     * Factory implementation
     */
    public static class Factory {

        /**
         * Create a MetricEventReporter
         *
         * @param playbackEventReporter event reporter used for reporting metrics
         * @return a MetricEventReporter
         */
        public MetricEventReporter createMetricEventReporter(@Nonnull final PlaybackEventReporter playbackEventReporter) {
            // Each call builds a new wrapper, so two calls with the same reporter give two
            // distinct instances sharing one delegate.
            return new MetricEventReporter(playbackEventReporter);
        }
    }

}
