package com.amazon.avod.userdownload;

import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds DownloadEvent and Information metrics and hands them to the PlaybackEventReporter.
 */
public class ClientDownloadEventReporter {
    /**
     * Subtypes for which reportMetric requires a non-null errorMessage and a positive
     * errorSeverity.
     */
    public static final ImmutableSet<String> ERROR_SUBTYPES = ImmutableSet.of("Errored", "Broken");

    /**
     * The enum constant names are used as the reported eventType strings, so renaming a constant
     * changes what gets reported.
     */
    private static final String EVENT_TYPE = QOSEventName.DownloadEvent.name();
    private static final String INFO_EVENT_TYPE = QOSEventName.Information.name();

    private final PlaybackEventReporter mEventReporter;

    public ClientDownloadEventReporter(@Nonnull final PlaybackEventReporter eventReporter) {
        mEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");
    }

    /**
     * Report a metric for client downloads.
     *
     * @param eventSubtype the name of the event.
     * @param titleId titleId.
     * @param urlSetId urlSetId for the downloaded video. Only used for a subset of events.
     * @param url URL of the file being downloaded.
     * @param deliveryType the delivery type of the download
     * @param note special notes (such as the download resumption logic)
     * @param errorMessage error message describing the failure. Required for subtypes
     *            designated in ERROR_SUBTYPES
     * @param errorSeverity severity of the error reported.
     *            Required for subtypes designated in ERROR_SUBTYPES
     */
    public void reportMetric(@Nonnull final String eventSubtype,
                             @Nonnull final String titleId,
                             @Nullable final String urlSetId,
                             @Nullable final String url,
                             @Nullable final String deliveryType,
                             @Nullable final String note,
                             @Nullable final String errorMessage,
                             final int errorSeverity) {
        Preconditions.checkNotNull(eventSubtype, "eventSubtype");
        Preconditions.checkNotNull(titleId, "titleId");
        // For error subtypes, a missing message or a severity of zero or less throws before
        // anything is reported. Other subtypes pass these fields through unchecked, including a
        // severity of 0.
        if (ERROR_SUBTYPES.contains(eventSubtype)) {
            Preconditions.checkArgument(errorMessage != null,
                    String.format("errorMessage required for subtype %s", eventSubtype));
            Preconditions2.checkPositive(errorSeverity,
                    String.format("errorSeverity required for subtype %s", eventSubtype));
        }

        final MetricsBuilder metricsBuilder = mEventReporter.createMetricsBuilder()
                .titleId(titleId)
                .eventType(EVENT_TYPE)
                .eventSubtype(eventSubtype)
                .deliveryType(deliveryType)
                .urlSetId(urlSetId)
                .url(url)
                .note(note)
                .errorMessage(errorMessage)
                .errorSeverity(errorSeverity);

        mEventReporter.reportMetric(metricsBuilder);
    }

    /**
     * Report a metric with no media identifier.
     *
     * @param eventSubtype the name of the event.
     * @param note Any coded information, such as configs and versions etc.
     */
    public void reportInformationalMetric(@Nullable final String eventSubtype,
                                          @Nullable final String note) {
        // Sets no titleId, url or error fields. A null subtype or note goes to the builder as is.
        final MetricsBuilder metricsBuilder = mEventReporter.createMetricsBuilder()
                .eventType(INFO_EVENT_TYPE)
                .eventSubtype(eventSubtype)
                .note(note);
        mEventReporter.reportMetric(metricsBuilder);
    }
}
