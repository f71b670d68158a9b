package com.amazon.avod.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.qos.metrics.MetricsBuilder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reports the QoS metrics and errors of one playback (or of a component that runs without one).
 */
public interface PlaybackEventReporter {
    /**
     * Report a metric with an optional duration, a note and a language (or state and reason).
     */
    void reportMetric(@Nonnull String eventType, @Nullable String eventSubtype, @Nullable TimeSpan elapsedTime,
            @Nullable String note, @Nullable String language);

    /**
     * Report a metric that names its delivery type, ASIN, URL set and URL.
     */
    void reportMetric(@Nonnull String eventType, @Nullable String eventSubtype, @Nonnull String deliveryType,
            @Nonnull String asin, @Nullable String urlSetId, @Nullable String playbackUrl, @Nullable String note,
            @Nullable String errorMessage);

    /**
     * Report a metric whose attributes, event type included, the caller has set on the builder.
     */
    void reportMetric(@Nonnull MetricsBuilder builder);

    void reportStreamSwitch(@Nonnull String oldUrlSetId, @Nonnull String oldAsin, @Nonnull String sourceEventType,
            @Nonnull String userClickAction, @Nullable String referringUrl);

    void reportError(@Nonnull String subtype, @Nonnull String description, @Nullable String note);

    void reportError(@Nonnull String subtype, @Nonnull String description, @Nullable String note,
            @Nonnull String asin, boolean fatal);

    void reportFeatureAvailability(@Nonnull String feature, boolean available);

    void appendReportingTag(@Nonnull String tagName, @Nonnull String tagValue, @Nonnull String tagUrl);

    void appendReportingTag(@Nonnull String tagName, @Nonnull String tagValue);

    String getUserWatchSessionId();

    String getPrimitiveSessionId();

    @Nullable
    String getUrlSetId();

    void setPlaybackReferrer(@Nullable String playbackReferrer);

    /**
     * @return a builder holding the attributes common to every metric of this reporter.
     */
    MetricsBuilder createMetricsBuilder();
}
