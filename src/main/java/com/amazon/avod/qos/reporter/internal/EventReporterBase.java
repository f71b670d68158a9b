/*
 * Collects playback QoS events (session summaries, errors, plugin availability, custom tags and ad
 * hoc metrics) and hands them to a QoSMetricEventSender. Every send path in this class ends in
 * sendMetric, which lets the shared ReporterContext add its common fields to a MetricsBuilder and
 * then passes the named event with the context's application session ID to the sender. The setters
 * for duration, delivery type, audio language, CDN info and tags only write into the context, so
 * their values reach later metrics through it. initialize must run before any method that touches
 * the context, because the context field stays null until then. Errors at fatal level also raise
 * the context's error count and go to the fatal-error reporter.
 */
package com.amazon.avod.qos.reporter.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.pmet.ContentTypePivot;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.qos.QosReportingTag;
import com.amazon.avod.qos.internal.LowMemoryReporter;
import com.amazon.avod.qos.internal.metrics.QoSMetric;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.qos.metadata.QOSMetaData;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.internal.ReporterContext;
import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class to report QoS events.
 */
public abstract class EventReporterBase implements LowMemoryReporter {
    /**
     * Per-session state shared by every report. It is set by initialize, not the constructor, so
     * it is null until initialize runs.
     */
    private ReporterContext mReporterContext;
    private final QoSMetricEventSender mSender;
    /**
     * Placed into the referringUrl of every builder that getMetricsBuilder creates. It stays null
     * until setPlaybackReferrer is called.
     */
    @Nullable private String mPlaybackReferrer = null;

    public EventReporterBase(@Nonnull final QoSMetricEventSender sender) {
        mSender = Preconditions.checkNotNull(sender, "sender");
    }

    @Override
    public void reportLowMemory() {
        // A low-memory signal goes through the same error path as other errors, with low severity,
        // the fixed subtype "LowMemory", and no message, note or ASIN.
        processErrorEvent(TimeSpan.now(), QOSMetaData.ERROR_SEVERITY_LOW, "LowMemory", null, null, null);
    }

    public void initialize(@Nonnull final ReporterContext context) {
        mReporterContext = Preconditions.checkNotNull(context);
    }

    public void reportSession(@Nonnull final TimeSpan endTime) {
        // Sessions where playback never started send no session metric at all.
        if (!mReporterContext.getPlaybackStarted()) {
            return;
        }

        // The heuristics settings ID is set first, and the context then adds the session-wide
        // fields measured up to endTime.
        final MetricsBuilder builder = getMetricsBuilder().playbackSettingsId(mReporterContext.getHeuristicsSettingsId());
        mReporterContext.buildSessionMetrics(builder, endTime);

        reportMetric(QoSMetric.PlaybackSession, builder);
    }

    public void setPluginAvailability(@Nonnull final String metricName, final boolean availability) {
        // Known plugin names are mapped to their availability attribute name, and unknown names
        // are used unchanged. For example, a name missing from the map makes get return null, so
        // firstNonNull falls back to metricName.
        final String metricDefinition = MoreObjects.firstNonNull(QOSMetaData.PLUGIN_NAME_TO_AVAILABILITY_ATTRIBUTES_MAP.get(metricName), metricName);
        // The tag is stored with no URL. It goes onto the context and is not sent at once.
        appendReportingTag(QosReportingTag.newBooleanTag(metricDefinition, availability, null));
    }

    /**
     * Append a custom reporting tag which will be sent with the QoS metrics.
     *
     * @param customTag Custom reporting tag to attach to QoS metrics.
     */
    public void appendReportingTag(@Nonnull final QosReportingTag<?> customTag) {
        // The context keeps the tag, so it reaches metrics built after this call rather than
        // producing a metric of its own.
        mReporterContext.setReportingTag(customTag);
    }

    public void setDuration(@Nonnull final TimeSpan duration) {
        mReporterContext.setVideoDuration(duration);
    }

    public void setDeliveryType(@Nonnull final DeliveryType deliveryType) {
        mReporterContext.setDeliveryType(deliveryType);
    }

    /**
     * Sets the language of the audio track being played.
     * @param audioLanguage Language of the audio track.
     */
    public void setAudioLanguage(@Nonnull final String audioLanguage) {
        mReporterContext.setAudioLanguage(audioLanguage);
    }

    /**
     * Sets the content metadata
     * @param deliveryType The current Type of the content itself
     * @param duration The duration of the content
     */
    public void setContentMetadata(@Nonnull final DeliveryType deliveryType, @Nonnull final TimeSpan duration)
    {
        // Goes through the public setters, so a subclass override of either one also applies here.
        setDeliveryType(deliveryType);
        setDuration(duration);
    }

    /**
     * Sets the CDN connection info of this session.
     *
     * @param hostname the host name of cdn
     */
    public void setInitialCdnConnection(@Nonnull final String cdnName, @Nonnull final String remoteIpAddress, @Nonnull final String remoteIpAddressFamily,
                                        @Nonnull final String hostname) {
        mReporterContext.setCdnInfo(cdnName, remoteIpAddress, remoteIpAddressFamily, hostname);
    }

    public String getPrimitiveSessionId() {
        return mReporterContext.getPrimitiveSessionId();
    }

    /**
     * Report a metric without specifying URL, ASIN and streaming ID.
     */
    public void reportMetric(
            @Nonnull final String metricName, @Nullable final String subtype, @Nullable final TimeSpan duration, @Nullable final String note, @Nullable final String language) {

        // A null duration leaves eventDuration null. Otherwise the TimeSpan is turned into total
        // milliseconds. No ASIN, URL or delivery type is set on this path.
        final MetricsBuilder builder = getMetricsBuilder();
        builder.eventDuration((duration != null) ? duration.getTotalMilliseconds() : null);
        builder.eventSubtype(subtype);
        builder.note(note);
        builder.language(language);
        sendMetric(metricName, builder, false);
    }

    /**
     * Reports a playback/download metric.
     *
     * @param metricName The name of the metric to report
     * @param subtype subtype of the metric
     * @param asin The ASIN for which metric is to be recorded/
     * @param deliveryType Delivery type(streaming/download) of the metric record.
     * @param note Additional information related to the report metric.
     */
    public void reportMetric(
            @Nonnull final String metricName, @Nullable final String subtype, @Nonnull final String deliveryType,
            @Nonnull final String asin, @Nullable final String urlSetId, @Nullable final String playbackUrl, @Nullable final String note) {
        // A null metric name fails with the message "eventType". All three checks run before any
        // builder is created, so bad input sends nothing.
        Preconditions.checkNotNull(metricName, "eventType");
        Preconditions.checkNotNull(deliveryType, "deliveryType");
        Preconditions.checkNotNull(asin, "asin");

        final MetricsBuilder builder = getMetricsBuilder();
        builder.asin(asin)
                .deliveryType(deliveryType)
                .urlSetId(urlSetId)
                .url(playbackUrl)
                .eventSubtype(subtype)
                .note(note);
        sendMetric(metricName, builder, false);
    }

    public void reportError(@Nonnull final String subtype, @Nonnull final String description, @Nullable final String note) {
        // Errors reported without a severity are treated as high severity and carry no ASIN or
        // playback URL.
        processErrorEvent(TimeSpan.now(), QOSMetaData.ERROR_SEVERITY_HIGH, subtype, description, note, null);
    }

    public void reportError(
            @Nonnull final String subtype, @Nonnull final String description, @Nullable final String note, final int severity) {
        // Severities outside the FATAL..LOW range throw IllegalArgumentException before anything
        // is counted or sent.
        Preconditions.checkArgument(severity >= QOSMetaData.ERROR_SEVERITY_FATAL && severity <= QOSMetaData.ERROR_SEVERITY_LOW);
        processErrorEvent(TimeSpan.now(), severity, subtype, description, note, null);
    }

    public void reportError(
            @Nonnull final String subtype, @Nonnull final String description, @Nullable final String note, @Nonnull final String asin, final boolean fatal) {
        // fatal=true selects FATAL severity, which also raises the error count in
        // processErrorEvent. fatal=false selects HIGH.
        processErrorEvent(TimeSpan.now(), fatal ? QOSMetaData.ERROR_SEVERITY_FATAL : QOSMetaData.ERROR_SEVERITY_HIGH, subtype, description, note, asin);
    }

    protected ReporterContext getReporterContext() {
        return mReporterContext;
    }

    /**
     * Each call returns a fresh builder, so fields from one event never carry over to the next.
     * Only the referrer is filled in beforehand.
     */
    @Nonnull
    protected MetricsBuilder getMetricsBuilder() {
        final MetricsBuilder result = new MetricsBuilder();

        result.referringUrl(mPlaybackReferrer);
        return result;
    }

    protected void reportMetric(final QoSMetric metric, final MetricsBuilder builder) {
        // Defaults to a normal upload with no immediate update.
        reportMetric(metric, builder, /* immediateUpdate */ false);
    }

    protected void reportMetric(final QoSMetric metric, final MetricsBuilder builder, final boolean immediateUpdate) {
        // The event type string is the name of the metric's event-name enum constant.
        sendMetric(metric.getEventName().name(), builder, immediateUpdate);
    }

    protected void processErrorEvent(
            @Nonnull final TimeSpan endTime, final int level, @Nonnull final String subtype
            /*
             * The error message to report, this is typically the exception message, etc. that the subtype has.
             */
          , @Nullable final String errorMessage, @Nullable final String note, @Nullable final String asin) {
        // No playback URL is given, so these errors are never sent with an immediate update.
        processErrorEvent(endTime, level, subtype, errorMessage, note, asin, null /* playbackUrl */);
    }


    protected void processErrorEvent(
            @Nonnull final TimeSpan endTime, final int level, @Nonnull final String subtype
            /*
             * The error message to report, this is typically the exception message, etc. that the subtype has.
             */
          , @Nullable final String errorMessage, @Nullable final String note, @Nullable final String asin, @Nullable final String playbackUrl) {

        // Severity 2 or lower counts as a fatal error
        if (level <= QOSMetaData.ERROR_SEVERITY_FATAL) {
            // Errors at fatal level or lower raise the context's error count and are also reported
            // to the fatal-error reporter. That report uses the content type, CDN, origin and
            // title ID from the protected getters below, which subclasses may override.
            mReporterContext.incrementErrorCount();
            PlaybackPmetMetricReporter.getInstance().reportPlaybackFatalErrorEvent(getContentType(), getCdn(), getOrigin(), getTitleId());
        }

        // millisecondsStreamed is the context's played duration measured up to endTime, so it is
        // the playback time reached when the error happened.
        final MetricsBuilder builder = getMetricsBuilder();
        builder.errorMessage(errorMessage)
                .asin(asin)
                .eventSubtype(subtype)
                .errorSeverity(level)
                .millisecondsStreamed(mReporterContext.getPlayedDuration(endTime))
                .note(note)
                .url(playbackUrl);

        // Errors that carry a playback URL are sent with an immediate update.
        reportMetric(QoSMetric.PlaybackError, builder, playbackUrl != null);
    }

    @Nonnull
    protected ContentTypePivot getContentType() {
        // Only content the context marks as live counts as LIVE, and every other content type is
        // reported as VOD.
        return (ContentType.isLive(mReporterContext.getContentType())) ? ContentTypePivot.LIVE : ContentTypePivot.VOD;
    }

    @Nullable
    protected String getCdn() {
        return mReporterContext.getCdnName();
    }

    @Nullable
    protected String getOrigin() {
        return mReporterContext.getOrigin();
    }

    @Nullable
    protected String getTitleId() {
        return mReporterContext.getTitleId();
    }

    private void sendMetric(@Nonnull final String metricName, final MetricsBuilder builder, final boolean immediateUpdate) {
        // The common fields are added last, after the caller's own fields. The immediateUpdate
        // flag is passed to the context here.
        mReporterContext.buildCommonMetrics(builder, immediateUpdate);
        DLog.logf("Sending QoS metric: %s", metricName);
        // The sender may still drop the event, based on its own filters.
        mSender.send(metricName, mReporterContext.getApplicationSessionId(), builder);
    }

    public String getUrlSetId() {
        return mReporterContext.getUrlSetId();
    }

    public void setPlaybackReferrer(@Nullable final String playbackReferrer) {
        // Only builders created after this call pick up the new referrer. Builders that already
        // exist keep the value they were given.
        mPlaybackReferrer = playbackReferrer;
    }

    // The members below let the playback reporter serve as a com.amazon.avod.playback.PlaybackEventReporter.

    public void reportMetric(
            @Nonnull final String metricName, @Nullable final String subtype, @Nonnull final String deliveryType,
            @Nonnull final String asin, @Nullable final String urlSetId, @Nullable final String playbackUrl,
            @Nullable final String note, @Nullable final String errorMessage) {
        final MetricsBuilder builder = getMetricsBuilder();
        // Same as the seven-argument version, plus the error message. The null checks for ASIN and
        // delivery type run while the builder is filled, and the metric name is checked just
        // before sending.
        builder.asin(Preconditions.checkNotNull(asin, "asin"))
                .deliveryType(Preconditions.checkNotNull(deliveryType, "deliveryType"))
                .urlSetId(urlSetId)
                .url(playbackUrl)
                .eventSubtype(subtype)
                .note(note)
                .errorMessage(errorMessage);
        sendMetric(Preconditions.checkNotNull(metricName, "eventType"), builder, false);
    }

    /**
     * Sends a metric built by the caller (see {@link #createMetricsBuilder()}) under its event type.
     */
    public void reportMetric(@Nonnull final MetricsBuilder builder) {
        // The builder is built once only to read its event type, so the caller must have set one.
        // If it is missing, checkNotNull throws and nothing is sent. For example, a builder with
        // eventType("X") is sent under "X".
        final String eventType = Preconditions.checkNotNull(builder, "builder").build().getEventType();
        sendMetric(Preconditions.checkNotNull(eventType, "eventType"), builder, false);
    }

    public void reportFeatureAvailability(@Nonnull final String feature, final boolean available) {
        // Same as setPluginAvailability: the tag is a boolean tag stored on the context.
        setPluginAvailability(feature, available);
    }

    public void appendReportingTag(@Nonnull final String tagName, @Nonnull final String tagValue, @Nonnull final String tagUrl) {
        // This version requires a non-null URL, while the two-argument version stores the tag with
        // a null URL.
        appendReportingTag(QosReportingTag.newStringTag(tagName, tagValue, Preconditions.checkNotNull(tagUrl, "tagUrl")));
    }

    public void appendReportingTag(@Nonnull final String tagName, @Nonnull final String tagValue) {
        appendReportingTag(QosReportingTag.newStringTag(tagName, tagValue, null));
    }

    public String getUserWatchSessionId() {
        return mReporterContext.getUserWatchSessionId();
    }

    @Nonnull
    public MetricsBuilder createMetricsBuilder() {
        // Public access to the protected builder factory. A subclass that overrides
        // getMetricsBuilder changes what this returns as well.
        return getMetricsBuilder();
    }
}
