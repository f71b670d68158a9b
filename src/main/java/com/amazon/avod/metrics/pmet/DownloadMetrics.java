package com.amazon.avod.metrics.pmet;

import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.metrics.SyncActionReason;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.metrics.pmet.util.ReportableInteger;
import com.amazon.avod.metrics.pmet.util.Result;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.readynow.ReportState;
import com.amazon.avod.service.charon.SyncEntryAction;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.userdownload.ProgressMilestone;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadType;
import com.amazon.avod.userdownload.internal.OwningApplication;
import com.amazon.avod.userdownload.reporting.Cause;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * The PMET metrics for downloads
 */
public enum DownloadMetrics implements EnumeratedCounterMetricTemplate {
   
    /**
     * Number of downloads completed
     */
    DOWNLOAD_COMPLETE(new MetricNameTemplate("Download:Completed")),
    
    /**
     * Number of downloads that were fixed
     */
    DOWNLOAD_FIXED(new MetricNameTemplate("Download:Fixed")),
    
    /**
     * Number of downloads that are ready to watch
     */
    READY_TO_WATCH(new MetricNameTemplate("Download:ReadyToWatch")),
    
    /**
     * Reports persistence failures
     */
    PERSISTENCE_FAILED(new MetricNameTemplate("Download:PersistenceFailed")),
    
    /**
     * Reports internal assert failures
     */
    ASSERT_FAILED(new MetricNameTemplate("Download:AssertFailed"),
            MetricValueTemplates.emptyBuilder()
                    .add("", DownloadAssertFailed.class)
                    .build()
    ),
    
    /**
     * Number of season downloads started
     */
    START_SEASON_DOWNLOAD(new MetricNameTemplate("Download:SeasonDownload:Start"), MetricValueTemplates.counterOnly()),

    /**
     * Number of season downloads cancelled
     */
    CANCEL_SEASON_DOWNLOAD(new MetricNameTemplate("Download:SeasonDownload:Cancel"), MetricValueTemplates.counterOnly()),

    /**
     * Number of season downloads deleted
     */
    DELETE_SEASON_DOWNLOAD(new MetricNameTemplate("Download:SeasonDownload:Delete"), MetricValueTemplates.counterOnly()),

    /**
     * Simple download action events (started, finished, fixed, etc.)
     */
    OPERATION(new MetricNameTemplate("Download:Operation:", ImmutableList.of(
            Cause.class
    ))),
    
    /**
     * Errors encountered by download code, but ultimately non-fatal
     */
    DOWNLOAD_ERROR(new MetricNameTemplate("Download:Error:", ImmutableList.of(
            MediaErrorCode.class
    ))),
    /**
     * Download broken case
     */
    DOWNLOAD_BROKEN(new MetricNameTemplate("Download:Broken:", ImmutableList.of(
            MediaErrorCode.class
    ))),
    /**
     * Sync events, with whether there was an error or not
     */
    DOWNLOAD_SYNC(new MetricNameTemplate("Download:Sync:", ImmutableList.of(
            DownloadSyncType.class,
            Separator.class,
            Result.class
    ))),
    /**
     * Metric for the net action and the net action reason for Download Sync
     */
    SYNC_ACTION_AND_REASON(new MetricNameTemplate("Download:SyncActionReason:", ImmutableList.of(
            SyncEntryAction.ActionType.class,
            Separator.class,
            SyncActionReason.class
    ))),

    /**
     * Unexpected action for Download Sync
     */
    UNEXPECTED_SYNC_ACTION(new MetricNameTemplate("Download:Sync:Unexpected:", ImmutableList.of(
            SyncEntryAction.ActionType.class
    ))),

    /**
     * Sync events, with whether there was an error or not and what error code has been thrown
     */
    DOWNLOAD_SYNC_WITH_ERROR_CODE(new MetricNameTemplate("Download:Sync:", ImmutableList.of(
            DownloadSyncType.class,
            Separator.class,
            Result.class,
            Separator.class,
            MetricParameter.class
    ))),
    /**
     * Sync events, with a no-op reason code
     */
    DOWNLOAD_SYNC_WITH_NO_OP_REASON_CODE(new MetricNameTemplate("Download:Sync:", ImmutableList.of(
            DownloadSyncType.class,
            Separator.class,
            Result.class,
            Separator.class,
            MetricParameter.class
    ))),
    /**
     * Background download retry events
     */
    AUTOMATIC_RETRY(new MetricNameTemplate("Download:AutomaticRetry:", ImmutableList.of(
            Result.class,
            Separator.class,
            ReportableInteger.class
    ))),
    /**
     * Number of saved downloads
     */
    DOWNLOAD_SAVE(new MetricNameTemplate("Download:ReadyNowSave:", ImmutableList.of(
            Result.class
    ))),
    /**
     * The number of Ready Now downloads that were updated with a new status.
     */
    READY_NOW_STATUS_UPDATE(new MetricNameTemplate("Download:ReadyNowStatusUpdate:", ImmutableList.of(
            ReportableInteger.class,
            Separator.class,
            ReportState.class
    ))),
    
    /**
     * Delete of an orphaned file
     */
    ORPHANED_FILE_DELETE(new MetricNameTemplate("Download:OrphanedFileDelete:", ImmutableList.of(
            Result.class
    )),
            MetricValueTemplates.defaultBuilder()
                    .add("Location:", UserDownloadLocation.class)
                    .build()),
    
    /**
     * Software reliability metrics, by completion status and error status
     */
    SOFTWARE_RELIABILITY(new MetricNameTemplate("Download:Reliability:",
            ImmutableList.of(ReliabilityCompletionStatus.class, ErrorStatusResult.class))),

    /**
     * Software reliability breakdown, breaking the counts down into bins.
     */
    SOFTWARE_RELIABILITY_BREAKDOWN(new MetricNameTemplate("Download:ReliabilityBreakdown:",
            ImmutableList.of(ErrorKPIBreakdownType.class, Separator.class, MetricParameter.class))),


    /**
     * Software availability metrics for Downloads Passive Availability.
     */
    SOFTWARE_AVAILABILITY(
            new MetricNameTemplate("Download:Availability:Passive:",
                    ImmutableList.of(AvailabilityReportType.class, ErrorStatusResult.class)),
            addDownloadDefaults(
                    MetricValueTemplates.defaultBuilder()
                            .add("Connectivity:", ClientMode.class))),

    /**
     * Software availability breakdown metrics for Downloads Passive Availability, broken down into
     * multiple bins
     */
    SOFTWARE_AVAILABILITY_BREAKDOWN(
            new MetricNameTemplate("Download:AvailabilityBreakdown:Passive:",
                    ImmutableList.of(ErrorKPIBreakdownType.class, Separator.class, MetricParameter.class)),
            addDownloadDefaults(MetricValueTemplates.defaultBuilder()
                    .add("Connectivity:", ClientMode.class))),

    /**
     * Software availability rate metric for Downloads Passive Availability, by the types of errors
     * counted as failures.
     */
    SOFTWARE_AVAILABILITY_RATE(
            new MetricNameTemplate("Download:Availability:Passive:Rate:",
                    ImmutableList.of(AvailabilityType.class))),

    /**
     * Active availability metric for downloads, measuring milestones of active download progress
     */
    ACTIVE_AVAILABILITY(
            new MetricNameTemplate("Download:Availability:Active:",
                    ImmutableList.of(ProgressMilestone.class, ErrorStatusResult.class)),
            addDownloadDefaults(
                    MetricValueTemplates.defaultBuilder()
                            .add("Connectivity:", ClientMode.class))),

    /**
     * Active availability breakdown metrics for downloads, measuring milestones of active download
     * progress, and breaking down the percentages into multiple bins
     */
    ACTIVE_AVAILABILITY_BREAKDOWN(
            new MetricNameTemplate("Download:AvailabilityBreakdown:Active:",
                    ImmutableList.of(ErrorKPIBreakdownType.class, Separator.class, ProgressMilestone.class, Separator.class, MetricParameter.class)),
            addDownloadDefaults(MetricValueTemplates.defaultBuilder()
                    .add("Connectivity:", ClientMode.class))),

    /**
     * Playback of downloaded content, with connectivity and content type
     */
    DOWNLOAD_PLAYBACK(new MetricNameTemplate("Download:Playback"),
            addDownloadDefaults(
                    MetricValueTemplates.defaultBuilder()
                    .add("Connectivity:", ClientMode.class)
                    .add("Content:", ContentType.class))),

    /**
     * Metrics to monitor download sync trigger source
     */
    DOWNLOAD_SYNC_TRIGGER(new MetricNameTemplate("Download:DownloadSyncTrigger:",
            ImmutableList.of(SyncTrigger.class)),
            MetricValueTemplates.defaultBuilder()
              .build()),

    /**
     * Metrics to monitor download profile changes
     */
    DOWNLOAD_PROFILE_ADJUSTMENT(new MetricNameTemplate("Download:ProfileAdjustment:",
            ImmutableList.of(
                    Result.class,
                    Separator.class,
                    MetricParameter.class,
                    Separator.class,
                    MetricParameter.class
            ))),
    /**
     * The lone semicolon ends the constant list. It is required because the enum declares methods
     * and fields after the constants.
     */
    ;

    /**
     * Static so that constant initializers can call it; it reads no static state. It appends
     * Location, Type, Quality and OwningApp entries after any entries the builder already holds,
     * then builds. So in SOFTWARE_AVAILABILITY the Connectivity entry comes before these four.
     */
    private static MetricValueTemplates addDownloadDefaults(final MetricValueTemplates.Builder builder) {
        return builder
                .add("Location:", UserDownloadLocation.class)
                .add("Type:", UserDownloadType.class)
                .add("Quality:", MediaQuality.class)
                .add("OwningApp:", OwningApplication.class)
                .build();
    }
    
    /**
     * Formats the metric name from the caller's name parameters in format().
     */
    private final MetricNameTemplate mNameTemplate;
    private final MetricValueTemplates mValueTemplates;
    /**
     * This is an instance field, not a static one, because an enum constructor may not read a
     * non-constant static field. Field initializers run before the constructor body, so it is
     * already set when the one-argument constructor reads it. Every constant builds its own copy,
     * including constants that take the two-argument constructor.
     */
    private final MetricValueTemplates METRIC_VALUE_TEMPLATES = addDownloadDefaults(MetricValueTemplates.defaultBuilder());

    /**
     * Constants declared with only a name get the four download default value entries (location,
     * type, quality, owning app).
     */
    DownloadMetrics(@Nonnull final MetricNameTemplate nameTemplate) {
        mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
        mValueTemplates = METRIC_VALUE_TEMPLATES;
    }
    
    /**
     * Constants that pass their own value templates replace the defaults entirely. An example is
     * counterOnly() for the season download counters. Neither argument may be null.
     */
    DownloadMetrics(@Nonnull final MetricNameTemplate nameTemplate,
                    @Nonnull final MetricValueTemplates valueTemplates) {
        mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
        mValueTemplates = Preconditions.checkNotNull(valueTemplates, "valueTemplates");
    }

    /** {@inheritDoc} */
    @Override
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> names,
            final ImmutableList<ImmutableList<MetricParameter>> values) {
        // The names must match this constant's name template, and the values must match its value
        // templates. The constant itself is not part of the result: DOWNLOAD_SYNC_WITH_ERROR_CODE
        // and DOWNLOAD_SYNC_WITH_NO_OP_REASON_CODE share a prefix and parameter list, so the same
        // inputs give the same name.
        return new ValidatedCounterMetric(
                mNameTemplate.format(names), mValueTemplates.format(values), MetricComponent.DOWNLOADS
        );
    }

    /**
     * The various types of breakdowns for sorting error percentages
     */
    public enum ErrorKPIBreakdownType implements MetricParameter {

        /**
         * Used to describe a KPI that contains no errors
         */
        NO_ERRORS("NoErrors"),
        
        /**
         * Used to describe a KPI that contains a single error
         */
        SINGLE_ERROR("SingleError"),

        /**
         * Used to describe a KPI that contains multiple errors
         * where the last error is known.
         */
        MULTIPLE_ERRORS_WITH_LAST("MultipleErrors:LastWas");

        /**
         * The text written into metric names. Changing it renames the emitted metrics.
         */
        private final String mReportableName;

        /**
         * Maps an error count to a bin: 0 gives NO_ERRORS, 1 gives SINGLE_ERROR, and any count of
         * 2 or more gives MULTIPLE_ERRORS_WITH_LAST. The count is checked on entry and must be
         * zero or more.
         */
        @Nonnull public static ErrorKPIBreakdownType fromErrorCount(
                @Nonnegative final int errorCount) {
            Preconditions2.checkNonNegative(errorCount, "errorCount");

            if (errorCount == 0) {
                return NO_ERRORS;
            } else if (errorCount == 1) {
                return SINGLE_ERROR;
            } else {
                // Right now we don't do anything with the last error
                return MULTIPLE_ERRORS_WITH_LAST;
            }
        }

        private ErrorKPIBreakdownType(final String reportableName) {
            mReportableName = reportableName;
        }

        /** {@inheritDoc} */
        @Nonnull
        @Override
        public String toReportableString() {
            // "MultipleErrors:LastWas" contains a colon, so that bin adds an extra name segment
            // before the following Separator and parameter.
            return mReportableName;
        }
    }

    /**
     * Used to represent whether an event encountered any warnings or errors
     */
    public enum ErrorStatusResult implements MetricParameter {

        /**
         * Used to describe an event that did not encounter any errors or warnings
         */
        NO_ERRORS("NoErrors"),

        /**
         * Used to describe an event that encountered at least one unexpected error
         */
        ENCOUNTERED_UNEXPECTED_ERRORS("WithUnexpectedErrors"),
        
        /**
         * Used to describe an event that encountered at least one unexpected error with some by design as well
         */
        ENCOUNTERED_UNEXPECTED_AND_BY_DESIGN_ERRORS("WithUnexpectedAndByDesignErrors"),

        /**
         * Used to describe an event that encountered at least one warning or error, but
         * no unexpected warnings or errors
         */
        ENCOUNTERED_BY_DESIGN_ERRORS("WithByDesignErrors");

        /**
         * The fixed text for each result. In the reliability, availability and active-availability
         * names it follows the preceding parameter with no Separator between them.
         */
        private final String mReportableName;

        private ErrorStatusResult(final String reportableName) {
            mReportableName = reportableName;
        }

        /** {@inheritDoc} */
        @Nonnull
        @Override
        public String toReportableString() {
            // Changing a returned string renames every metric that uses this result.
            return mReportableName;
        }
    }

    /**
     * <p>
     * State information about a users current network connectivity.
     * </p>
     */
    public enum ClientMode implements MetricParameter {
        
        /**
         * Indicates a user has internet connectivity
         */
        ONLINE("Online"),
        
        /**
         * Indicates a user has no internet connectivity
         */
        OFFLINE("Offline");
        
        /**
         * The text used for the Connectivity value entry in the availability, active-availability
         * and playback metrics.
         */
        private final String mReportableName;
        
        private ClientMode(final String reportableName) {
            mReportableName = reportableName;
        }
        
        @Override
        @Nonnull
        public String toReportableString() {
            // Changing a returned string splits these metrics' history under new values.
            return mReportableName;
        }
    }

    /**
     * The various types of availability metrics that fail based on a given trigger (unexpected only or all errors/warnings)
     */
    public enum AvailabilityType implements MetricParameter {
        /**
         * Used for availability metrics that measure passive availability for UNEXPECTED errors only.
         */
        UNEXPECTED_ERRORS_ONLY("Unexpected"),

        /**
         * Used for availability metrics that measure passive availability for all errors/warnings.
         */
        ALL_ERROR_TYPES("All");

        /**
         * The text that ends the Download:Availability:Passive:Rate: name.
         */
        private final String mReportableName;

        private AvailabilityType(final String reportableName) {
            mReportableName = reportableName;
        }

        /** {@inheritDoc} */
        @Nonnull
        @Override
        public String toReportableString() {
            // Changing a returned string renames the rate metric.
            return mReportableName;
        }
    }

    /**
     * The report types for availability metrics
     */
    public enum AvailabilityReportType implements MetricParameter {

        /**
         * Baseline availability report
         */
        BASELINE("Baseline"),

        /**
         * Final availability report
         */
        FINAL("Final");

        /**
         * The text that directly follows "Download:Availability:Passive:" and precedes the
         * ErrorStatusResult text.
         */
        private final String mReportableName;

        private AvailabilityReportType(final String reportableName) {

            mReportableName = reportableName;
        }

        /** {@inheritDoc} */
        @Nonnull
        @Override
        public String toReportableString() {
            // Changing a returned string renames the passive availability metrics.
            return mReportableName;
        }
    }

    /**
     * The supported completion status types
     */
    public enum ReliabilityCompletionStatus implements MetricParameter {
        /**
         * Event was completed
         */
        COMPLETE("Complete"),

        /**
         * Event was canceled
         */
        CANCEL("Cancel");

        /**
         * The text that directly follows "Download:Reliability:" and precedes the
         * ErrorStatusResult text.
         */
        private final String mReportableName;

        private ReliabilityCompletionStatus(final String reportableName) {
            mReportableName = reportableName;
        }

        /** {@inheritDoc} */
        @Nonnull
        @Override
        public String toReportableString() {
            // Changing a returned string renames the reliability metrics.
            return mReportableName;
        }
    }
}
