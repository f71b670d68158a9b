/*
 * Reports QoS events without a ReporterContext. Each event is sent straight to the inherited
 * sender with the common metrics context's application session ID. Every builder from
 * createMetricsBuilder is filled from that common context and receives one random primitive
 * session ID, which also serves as the streaming and download session ID. It also receives the
 * user watch session ID and a snapshot of the custom tags. Tags are kept in a map keyed by name,
 * so a later tag with the same name replaces the earlier one, and only tags added before a builder
 * is created appear on it.
 */
package com.amazon.avod.qos.reporter.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.PlaybackEventReporterBase;
import com.amazon.avod.qos.QosReportingTag;
import com.amazon.avod.qos.internal.metrics.QoSMetric;
import com.amazon.avod.qos.metadata.QOSMetaData;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.internal.QosCommonMetricsContext;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event reporter that doesn't require any knowledge about the playback being performed.
 */
public class StandaloneEventReporter extends PlaybackEventReporterBase {

    @Nonnull
    private final Map<String, QosReportingTag<?>> mCustomTags = Maps.newConcurrentMap();
    /**
     * May be null, and it is passed to every builder as it is.
     */
    private final String mUserWatchSessionId;
    /**
     * Created once for each reporter instance, so all events from this reporter share the same
     * primitive, streaming and download session ID.
     */
    private final String mPrimitiveSessionId;

    public StandaloneEventReporter(
            @Nonnull final QosCommonMetricsContext context,
            @Nullable final String userWatchSessionId,
            @Nonnull final QoSMetricEventSender sender) {
        super(context, sender);

        mUserWatchSessionId = userWatchSessionId;

        // Set the primitive session ID
        mPrimitiveSessionId = UUID.randomUUID().toString();
    }

    @Override
    public String getUserWatchSessionId() {
        return mUserWatchSessionId;
    }

    @Override
    public String getPrimitiveSessionId() {
        return mPrimitiveSessionId;
    }

    @Override
    public void reportFeatureAvailability(@Nonnull final String metricName, final boolean availability) {
        // The plugin name is mapped the same way as in the base class. Unknown names are used
        // unchanged.
        final String metricDefinition = MoreObjects.firstNonNull(QOSMetaData.PLUGIN_NAME_TO_AVAILABILITY_ATTRIBUTES_MAP.get(metricName), metricName);
        // Stored as a string tag holding "true" or "false" in this reporter's own map, not as a
        // boolean tag.
        appendReportingTag(metricDefinition, Boolean.valueOf(availability).toString());
    }

    @Override
    public void reportMetric(
            @Nonnull final String metricName, @Nullable final String subtype, @Nullable final TimeSpan duration, @Nullable final String note, @Nullable final String language) {
        // The name is checked first, so a null name throws before any builder is made.
        Preconditions.checkNotNull(metricName, "metricName");

        //Get event duration in milliseconds
        final Long eventDuration = (duration != null) ? duration.getTotalMilliseconds() : null;

        // The builder already carries the common fields, session IDs and tags, and the event
        // fields are added on top of them.
        final MetricsBuilder builder = createMetricsBuilder();
        builder.eventSubtype(subtype)
                .eventDuration(eventDuration)
                .language(language)
                .note(note);

        mQoSMetricEventSender.send(metricName, mCommonMetricsContext.getApplicationSessionId(), builder);
    }

    @Override
    public void reportMetric(
            @Nonnull final String metricName, @Nullable final String subtype, @Nonnull final String deliveryType, @Nonnull final String asin, final String urlSetId,
            @Nullable final String playbackUrl, @Nullable final String note, @Nullable final String errorMessage) {
        // All three checks run before the builder is created, so bad input sends nothing.
        Preconditions.checkNotNull(metricName, "eventType");
        Preconditions.checkNotNull(deliveryType, "deliveryType");
        Preconditions.checkNotNull(asin, "asin");

        final MetricsBuilder builder = createMetricsBuilder();
        builder.asin(asin)
                .deliveryType(deliveryType)
                .urlSetId(urlSetId)
                .url(playbackUrl)
                .eventSubtype(subtype)
                .note(note)
                .errorMessage(errorMessage);
        mQoSMetricEventSender.send(metricName, mCommonMetricsContext.getApplicationSessionId(), builder);
    }

    /**
     * Report a metric using MetricsBuilder
     */
    public void reportMetric(@Nonnull final String metricName, @Nonnull final MetricsBuilder builder) {
        // The builder is sent exactly as the caller gave it. It only has common fields, session
        // IDs and tags if the caller got it from createMetricsBuilder.
        Preconditions.checkNotNull(metricName, "metricName");

        mQoSMetricEventSender.send(metricName, mCommonMetricsContext.getApplicationSessionId(), builder);
    }

    /**
     * Report an error using MetricsBuilder
     */
    public void reportError(@Nonnull final MetricsBuilder builder) {
        // Sent under the PlaybackError event name. Severity, message and subtype are whatever the
        // caller put on the builder.
        reportMetric(QoSMetric.PlaybackError.getEventName().name(), builder);
    }

    @Override
    public void reportStreamSwitch(
            @Nonnull final String oldUrlSetId, @Nonnull final String oldAsin, @Nonnull final String sourceEventType, @Nonnull final String userClickAction,
            @Nullable final String referringUrl) {
        // For example, userClickAction "a", oldUrlSetId "u1" and oldAsin "x" give
        // "userClickAction: a oldUrlSetId: u1, oldAsin: x".
        final String note = String.format("userClickAction: %s oldUrlSetId: %s, oldAsin: %s", userClickAction, oldUrlSetId, oldAsin);

        final MetricsBuilder builder = createMetricsBuilder()
                .note(note)
                .sourceEventType(sourceEventType)
                .urlSetId(oldUrlSetId)
                .newUrlSetId(getUrlSetId())
                .referringUrl(referringUrl)
                .userClickAction(userClickAction);

        // The event name here is the enum constant's own name.
        mQoSMetricEventSender.send(QoSMetric.StreamSwitch.name(), mCommonMetricsContext.getApplicationSessionId(), builder);
    }

    @Override
    public void reportError(@Nonnull final String subtype, @Nonnull final String description, @Nullable final String note) {
        final MetricsBuilder builder = createMetricsBuilder();

        // The description and subtype are null-checked while the builder is filled, so a null
        // value throws before the send. The severity is fixed at HIGH.
        builder.errorMessage(Preconditions.checkNotNull(description))
                .eventSubtype(Preconditions.checkNotNull(subtype))
                .errorSeverity(QOSMetaData.ERROR_SEVERITY_HIGH)
                .note(note);

        mQoSMetricEventSender.send(QoSMetric.PlaybackError.getEventName().name(), mCommonMetricsContext.getApplicationSessionId(), builder);
    }

    @Override
    public void reportError(
            @Nonnull final String subtype, @Nonnull final String description, @Nullable final String note, @Nonnull final String asin, final boolean fatal) {
        final MetricsBuilder builder = createMetricsBuilder();

        builder.errorMessage(Preconditions.checkNotNull(description))
                .eventSubtype(Preconditions.checkNotNull(subtype))
                .errorSeverity((fatal) ? QOSMetaData.ERROR_SEVERITY_FATAL : QOSMetaData.ERROR_SEVERITY_HIGH)
                .asin(asin)
                .note(note);

        mQoSMetricEventSender.send(QoSMetric.PlaybackError.getEventName().name(), mCommonMetricsContext.getApplicationSessionId(), builder);
    }

    @Override
    public void appendReportingTag(@Nonnull final String customTagName, @Nonnull final String customTagValue, @Nonnull final String customTagUrl) {
        // This version requires a URL, while the two-argument version stores the tag with a null
        // URL.
        Preconditions.checkNotNull(customTagUrl);
        innerAppendReportingTag(customTagName, customTagValue, customTagUrl);
    }

    @Override
    public void appendReportingTag(@Nonnull final String customTagName, @Nonnull final String customTagValue) {
        innerAppendReportingTag(customTagName, customTagValue, null);
    }

    private void innerAppendReportingTag(@Nonnull final String customTagName, @Nonnull final String customTagValue, @Nullable final String customTagUrl) {
        // The name and value are checked before storing. A second tag with the same name replaces
        // the first one.
        mCustomTags.put(customTagName, QosReportingTag.newStringTag(Preconditions.checkNotNull(customTagName), Preconditions.checkNotNull(customTagValue), customTagUrl));
    }

    @Override
    public MetricsBuilder createMetricsBuilder() {
        final MetricsBuilder builder = new MetricsBuilder();

        // Common fields from the context are added first, and the session IDs and tags follow.
        mCommonMetricsContext.buildCommonMetrics(builder);

        builder.primitiveSessionId(mPrimitiveSessionId)
                .customTags(ImmutableMap.copyOf(mCustomTags))
                .streamingSessionId(mPrimitiveSessionId)
                .downloadSessionId(mPrimitiveSessionId)
                .userWatchSessionId(mUserWatchSessionId);

        return builder;
    }

    @Override
    public String getUrlSetId() {
        return null;
    }

    @Override
    public void setPlaybackReferrer(@Nullable final String playbackReferrer) {
        // Setting playback referrer is not supported by this class
    }
}
