/*
 * Turns download lifecycle events into two kinds of report: counter and timer metrics, and QoS
 * events. The lifecycle events include state transitions, DRM record changes, sync actions,
 * automatic retries, playback starts and availability/reliability windows. Counters are sent on
 * the caller's thread through ValidatedCounterMetricBuilder or Profiler. QoS events go through
 * reportDownloadQos into queueMetric, which drops blacklisted subtypes and hands a ReportMetric
 * runnable to the executor. Each runnable blocks on the initialization latch until initialize has
 * stored the ClientDownloadEventReporter, so events raised before initialize are held rather than
 * lost. The static methods report counters only and need no instance or initialization.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.metrics.CharonSyncErrorType;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.metrics.SyncActionReason;
import com.amazon.avod.metrics.pmet.CharonMetrics;
import com.amazon.avod.metrics.pmet.CharonMetrics.CharonSyncSkippingType;
import com.amazon.avod.metrics.pmet.DownloadMetrics;
import com.amazon.avod.metrics.pmet.DownloadMetrics.AvailabilityReportType;
import com.amazon.avod.metrics.pmet.DownloadMetrics.AvailabilityType;
import com.amazon.avod.metrics.pmet.DownloadMetrics.ClientMode;
import com.amazon.avod.metrics.pmet.DownloadMetrics.ErrorKPIBreakdownType;
import com.amazon.avod.metrics.pmet.DownloadMetrics.ErrorStatusResult;
import com.amazon.avod.metrics.pmet.DownloadMetrics.ReliabilityCompletionStatus;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.ValidatedCounterMetricBuilder;
import com.amazon.avod.metrics.pmet.util.ReportableInteger;
import com.amazon.avod.metrics.pmet.util.Result;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.perf.CounterMetric;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.QuantizedMetric;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.readynow.ReportState;
import com.amazon.avod.service.charon.SyncEntryAction.ActionType;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.userdownload.UserDownload.ErrorKPIMetrics;
import com.amazon.avod.userdownload.UserDownload.TimeToDownloadMetrics;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.userdownload.internal.OwningApplication;
import com.amazon.avod.userdownload.reporting.Cause;
import com.amazon.avod.userdownload.reporting.DrmRecordChangeType;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.QALog;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class shall be used to report user-initiated download events. Examples include starting a
 * download, deleting a download, etc. It hands the events to a {@link ClientDownloadEventReporter}.
 */
public class UserDownloadEventReporter {
    /** How long to wait for mDownloadQosReporter to be initialized. */
    private static final long WAIT_FOR_INIT_SECS = 30;

    /**
     * Shared between initialize and every queued runnable. The runnables wait on it before
     * touching mDownloadQosReporter, which is what makes the unsynchronized, non-final field below
     * readable from executor threads.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private final DownloadReporterHelper mDownloadReporterHelper;
    private final AppUidManager mAppUidManager;
    private final AndroidIdentity mIdentity;
    private final DownloadQueueConfig mDownloadQueueConfig;
    private final NetworkConnectionManager mNetworkConnectionManager;
    /**
     * Stays null until initialize runs. Only the runnables read it, and only after the latch has
     * completed, so no reporting method dereferences it directly on the caller's thread.
     */
    private ClientDownloadEventReporter mDownloadQosReporter;

    /**
     * Runs only the queued QoS runnables. Counter and timer metrics never pass through it, so they
     * go out immediately even while QoS events are still waiting for initialization.
     */
    private final ExecutorService mExecutorService;

    public UserDownloadEventReporter(@Nonnull final AppUidManager appUidManager,
                                     @Nonnull final AndroidIdentity identity,
                                     @Nonnull final DownloadQueueConfig downloadQueueConfig,
                                     @Nonnull final NetworkConnectionManager networkConnectionManager,
                                     @Nonnull final ExecutorService executorService) {
        // Builds the default DownloadReporterHelper from the same AppUidManager, so the helper and
        // the generic-dimension lookup resolve owning applications the same way.
        this(new DownloadReporterHelper(appUidManager), appUidManager, identity,
                downloadQueueConfig, networkConnectionManager, executorService);
    }

    public UserDownloadEventReporter(@Nonnull final DownloadReporterHelper downloadReporterHelper,
                              @Nonnull final AppUidManager appUidManager,
                              @Nonnull final AndroidIdentity identity,
                              @Nonnull final DownloadQueueConfig downloadQueueConfig,
                              @Nonnull final NetworkConnectionManager networkConnectionManager,
                              @Nonnull final ExecutorService executorService) {
        // Construction only stores dependencies and does not start the latch. Until initialize is
        // called, queued QoS tasks will sit blocked on the executor's threads.
        mDownloadReporterHelper = Preconditions.checkNotNull(downloadReporterHelper, "downloadReporterHelper");
        mAppUidManager = Preconditions.checkNotNull(appUidManager, "appUidManager");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mDownloadQueueConfig = Preconditions.checkNotNull(downloadQueueConfig, "downloadQueueConfig");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
    }

    /**
     * Call to complete UserDownloadEventReporter initialization and enable QoS metrics.
     */
    public void initialize(@Nonnull final ClientDownloadEventReporter downloadEventReporter) {
        // The latch is started before the reporter is assigned and completed after it. This order
        // guarantees a released runnable always sees a non-null mDownloadQosReporter. Completing
        // first would let a waiting task run against null.
        mInitializationLatch.start(WAIT_FOR_INIT_SECS, TimeUnit.SECONDS);
        mDownloadQosReporter = Preconditions.checkNotNull(downloadEventReporter, "downloadEventReporter");
        mInitializationLatch.complete();
    }

    /**
     * Counts file delete attempts of file that has no corresponding DB record.
     */
    public void reportOrphanedFileDeletionAttempt(@Nonnull final File file,
                                                  @Nonnull final UserDownloadLocation location,
                                                  @Nonnull final Result result) {
        // The file is checked under the message "storagePath", which is how it is later passed to
        // queueMetric.
        Preconditions.checkNotNull(file, "storagePath");
        Preconditions.checkNotNull(location, "location");
        Preconditions.checkNotNull(result, "result");
        // There is no UserDownload here, so the counter carries only the result in its name and
        // the location as its one value dimension, without the generic location/type/quality/app
        // dimensions.
        new ValidatedCounterMetricBuilder(DownloadMetrics.ORPHANED_FILE_DELETE)
                .addNameParameter(result)
                .addValueParameter(location)
                .report();

        // The title is derived from the bare file name, not the full path, because no DB record
        // exists to supply an ASIN.
        final String titleId = DownloadLocationConfig.getBestEffortTitleIdFromRelativePath(file.getName());
        // Goes straight to queueMetric rather than reportDownloadQos, so there is no session, no
        // delivery type and severity 0. The full file path still appears inside the description.
        queueMetric(
                titleId,
                null,
                file,
                null,
                "OrphanedFileDelete",
                String.format("Location: %s, Result: %s, File Path: %s", location.getShortName(), result, file),
                null,
                0);
    }

    /**
     * Reports a operation with the cause given
     */
    public void reportOperationWithCause(@Nonnull final UserDownload download, @Nonnull final Cause cause) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(cause, "cause");

        // The current household user is passed to toQosNote, so the same download can produce
        // different notes depending on who is signed in when the event fires.
        final String qosNote = String.format(
                "Cause: %s, Download: %s",
                cause.getCauseMessage(),
                download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser()));
        // The cause supplies the QoS event subtype, which means a cause whose subtype is on the
        // configured blacklist still gets its counter below but no QoS event.
        reportDownloadQos(download, cause.getEventSubType(), qosNote);

        // The counter is named by the cause and sliced by the download's location, type, quality
        // and owning application.
        new ValidatedCounterMetricBuilder(DownloadMetrics.OPERATION)
            .addNameParameter(cause)
            .addValueParameters(getGenericTypes(download))
            .report();
    }

    /**
     * Report download persistence failure due to being unable to write the UserDownload record to DB.
     */
    public void reportDownloadPersistenceFailure(@Nonnull final UserDownload download,
                                                 @Nullable final String stacktrace) {
        Preconditions.checkNotNull(download, "download");

        // The stack trace becomes the detailed error description. It is passed as given and may be
        // null; the run method forwards it unchanged, without lowercasing.
        reportDownloadQos(
                download,
                "ErrorCondition",
                String.format("Persistence failure, %s", download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser())),
                stacktrace,
                0);

        // The persistence-failure counter has no name parameter, only the generic dimensions, so
        // all failures aggregate into one series per dimension set.
        new ValidatedCounterMetricBuilder(DownloadMetrics.PERSISTENCE_FAILED)
                .addValueParameters(getGenericTypes(download))
                .report();
    }

    /**
     * Report on the removal of an object from the DrmRecord table.
     */
    public void reportDrmRecordRemoved(@Nonnull final UserDownload oldDownloadState,
                                       @Nonnull final UserDownload newDownloadState) {
        // The affected set holds only the old state. Its size is therefore 1, and
        // reportDrmStateChange sends just its first QoS event for a removal.
        final ImmutableSet<UserDownload> affectedAssets = ImmutableSet.of(oldDownloadState);
        reportDrmStateChange(DrmRecordChangeType.RECORD_REMOVED, oldDownloadState, newDownloadState, affectedAssets);
    }

    /**
     * Report a change to the drm state of an {@link UserDownload} object or a {@link DrmRecord} it owns.
     * @param changeType The type of DRM state change that occurred.
     * @param oldDownloadState The state of the {@link UserDownload} object prior to the change.
     * @param newDownloadState The state of the {@link UserDownload} object after the change.
     * @param affectedAssets A set of all the {@link UserDownload} assets affected by the DRM change.
     */
    public void reportDrmStateChange(@Nonnull final DrmRecordChangeType changeType,
                                     @Nonnull final UserDownload oldDownloadState,
                                     @Nonnull final UserDownload newDownloadState,
                                     @Nonnull final ImmutableSet<UserDownload> affectedAssets) {

        // Only changeType is checked. The two states and the set are dereferenced directly below,
        // so passing null for them fails with a NullPointerException rather than a precondition
        // message.
        Preconditions.checkNotNull(changeType, "changeType");

        // An absent DRM record becomes null here, and each later use checks for that.
        final DrmRecord oldRecord = oldDownloadState.getDrmRecord().orNull();
        final DrmRecord newRecord = newDownloadState.getDrmRecord().orNull();

        final Optional<User> user = mIdentity.getHouseholdInfo().getCurrentUser();

        // When the old state had no record, %s renders "null" in the description. The error code
        // string stays null unless the new record exists and carries an error code.
        final String oldRecordStr = oldRecord != null ? oldRecord.toQosNote() : null;
        final String errCodeStr = (newRecord != null && newRecord.getErrorCode() != null)
                ? newRecord.getErrorCode().toReportableString() : null;
        // The "to" side of the description is the whole download's note, not the new DRM record's
        // note, while the "from" side is the old record's own note.
        final String newRecordStr = newDownloadState.toQosNote(user);

        // For example, a change touching three downloads reads "DRM change, 3 downloads. From <old
        // record> to <new download>".
        final String description = String.format("DRM change, %d downloads. From %s to %s",
                affectedAssets.size(), oldRecordStr, newRecordStr);

        // This first event is always sent, with the new record's error code, if any, as the
        // detailed error and severity 0.
        reportDownloadQos(newDownloadState, changeType.getEventSubtype(), description, errCodeStr, 0);

        // In some cases we may have multiple assets associated with the record. Gather the short
        // QoS notes of all of these assets into a comma delimited string in the second QoS data point.
        if (affectedAssets.size() > 1) {
            // Notes are collected in the set's iteration order. For three assets the result is "a,
            // b, c", joined with a comma and space.
            final Builder<String> shortQosNotes = ImmutableList.builder();
            for (final UserDownload download : affectedAssets) {
                shortQosNotes.add(download.toShortQosNote(user));
            }
            final String joinedShortQosNotes = Joiner.on(", ").join(shortQosNotes.build());

            final String moreDescription = String.format("DRM change, %d downloads. Details: %s",
                affectedAssets.size(), joinedShortQosNotes);

            // The follow-up event reuses the same subtype but carries no error code, so it is only
            // a listing of the affected downloads.
            reportDownloadQos(newDownloadState, changeType.getEventSubtype(), moreDescription);
        }
    }

    /**
     * Every transition first emits an InternalStateTransition QoS event. Then DOWNLOADED, ERROR
     * and DELETED each add their own counters and events. Finally, at most one of the reliability
     * or availability windows is closed, based on the before-state and the new state.
     */
    public void reportDownloadStateTransition(@Nonnull final UserDownload downloadBefore,
                                              @Nonnull final UserDownload downloadAfter) {
        Preconditions.checkNotNull(downloadBefore, "downloadBefore");
        Preconditions.checkNotNull(downloadAfter, "downloadAfter");

        final UserDownloadState stateBefore = downloadBefore.getState();
        final UserDownloadState stateAfter = downloadAfter.getState();

        final String qosNote = String.format(
                "State Transition From %s To %s, Download: %s",
                stateBefore,
                stateAfter,
                downloadAfter.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser()));
        reportDownloadQos(downloadAfter, "InternalStateTransition", qosNote);

        // The retry attempt is read from the after-state. Its presence marks this transition as
        // the outcome of an automatic retry, reported below as a success or failure.
        final Optional<Integer> retryAttempt = downloadAfter.getRetryAttempt();
        if (stateAfter == UserDownloadState.DOWNLOADED) {
            // The before-state's furthest milestone tells the two cases apart. If it never reached
            // COMPLETED, this is a first completion; if it already had, an earlier complete
            // download has been repaired and counts as Fixed.
            if (downloadBefore.getFurthestMilestone() != ProgressMilestone.COMPLETED) {
                new ValidatedCounterMetricBuilder(DownloadMetrics.DOWNLOAD_COMPLETE)
                        .addValueParameters(getGenericTypes(downloadAfter))
                        .report();

                // The Completed event reuses the transition note built above, so the same text
                // appears under two subtypes.
                reportDownloadQos(downloadAfter, "Completed", qosNote);

                // We only want to emit the latency metrics if this is a normal download complete, as opposed to a "fix/resume"
                reportDownloadTimeMetrics(downloadAfter, false);
            } else {
                // A Fixed transition reports no time metrics. Latency is only measured on a first
                // completion or on deletion.
                new ValidatedCounterMetricBuilder(DownloadMetrics.DOWNLOAD_FIXED)
                        .addValueParameters(getGenericTypes(downloadAfter))
                        .report();

                reportDownloadQos(downloadAfter, "Fixed", qosNote);
            }

            // Retry success is reported whether the download completed or was fixed.
            if (retryAttempt.isPresent()) {
                reportAutomaticRetrySuccess(downloadAfter, retryAttempt.get());
            }
        } else if (stateAfter == UserDownloadState.ERROR) {
            // A missing error code is reported as DOWNLOAD_UNKNOWN_ERROR, so the counter name and
            // the QoS detail never lack a code.
            final MediaErrorCode errorCode = downloadAfter.getErrorCode().or(StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR);
            // Unlike the DOWNLOADED branch, this uses the after-state's furthest milestone. An
            // error after a prior completion counts as Broken; otherwise it counts as Errored.
            final boolean isBroken = downloadAfter.getFurthestMilestone() == ProgressMilestone.COMPLETED;

            final DownloadMetrics metric = isBroken
                    ? DownloadMetrics.DOWNLOAD_BROKEN
                    : DownloadMetrics.DOWNLOAD_ERROR;
            final String subType = isBroken
                    ? "Broken"
                    : "Errored";

            new ValidatedCounterMetricBuilder(metric)
                    .addNameParameter(errorCode)
                    .addValueParameters(getGenericTypes(downloadAfter))
                    .report();

            // The severity depends on both the milestone and the code, so the same error code can
            // carry a different severity on a broken download than on an errored one.
            reportDownloadQos(downloadAfter, subType, qosNote, errorCode.toReportableString(),
                    ErrorCategorization.getErrorSeverity(downloadAfter.getFurthestMilestone(), errorCode));

            // Also, report these metrics out to the dashboards so we can try to detect errors upfront before they are reported by users.
            final String metricName = metric.format(ImmutableList.of(errorCode), getTypes(downloadAfter)).getName();
            // The QA log carries the fully formatted counter name computed just above, the title's
            // ASIN and the error code.
            QALog.newQALog(QALog.QAEvent.DOWNLOAD_ERROR)
                    .addMetric(QALog.QAMetric.TITLE_ID, downloadAfter.getAsin())
                    .addMetric(QALog.QAMetric.ERROR_CODE, errorCode)
                    .addMetric(QALog.QAMetric.METRIC, metricName)
                    .send();

            // Retry failure is reported with the same defaulted error code that the counter used.
            if (retryAttempt.isPresent()) {
                reportAutomaticRetryFailure(downloadAfter, errorCode, retryAttempt.get());
            }
        } else if (stateAfter == UserDownloadState.DELETED) {
            // A deletion reports time metrics under the TimeToDelete category, using whatever
            // durations accumulated before the delete.
            reportDownloadTimeMetrics(downloadAfter, true);
        }

        // At this point, we are concluding the previous download's availability/reliability tracking,
        // and creating a new baseline for the next time window.
        if (ErrorKPIMetricsTransitions.shouldEndReliabilityTracking(downloadBefore, stateAfter)) {
            // Reliability takes precedence over availability, so a transition never closes both
            // windows. Completion is true only when the new state is DOWNLOADED. The error passed
            // is the before-state's persisted error code.
            reportReliabilityMetrics(downloadAfter, downloadBefore.getPersistedErrorCode(),
                (stateAfter == UserDownloadState.DOWNLOADED) ? true : false);
        } else if (ErrorKPIMetricsTransitions.shouldEndAvailabilityTracking(downloadBefore, stateAfter)) {
            // Availability is closed out with the before-state's persisted error, while the
            // metrics themselves are read from the after-state.
            reportPassiveAvailabilityFinalMetrics(downloadAfter, downloadBefore.getPersistedErrorCode());
        }
    }

    /*
     * Cancel is distinct from other means of stopping tracking in that it results in reliability breakdowns
     * instead of availability breakdowns.
     * */
    private void reportReliabilityMetrics(@Nonnull final UserDownload download,
                                          @Nonnull Optional<MediaErrorCode> errorCode,
                                          final boolean isComplete) {
        // Any call other than one for a DOWNLOADED transition is counted as CANCEL.
        final ReliabilityCompletionStatus completionStatus = isComplete ?
            ReliabilityCompletionStatus.COMPLETE : ReliabilityCompletionStatus.CANCEL;

        final ErrorKPIMetrics errorKPIMetrics = download.getErrorKPIMetrics();
        // The status summarises every error seen since the last baseline, not just the error that
        // ended the window.
        final ErrorStatusResult statusSinceBaseline = errorKPIMetrics.getStatusSinceBaseline();

        // The counter name combines the completion status and the status since baseline, for
        // example COMPLETE with NO_ERRORS.
        new ValidatedCounterMetricBuilder(DownloadMetrics.SOFTWARE_RELIABILITY)
            .addNameParameter(completionStatus)
            .addNameParameter(statusSinceBaseline)
            .addValueParameters(getGenericTypes(download))
            .report();

        // The breakdown bucket comes from the number of errors since baseline, for example no
        // errors, a single error, or more.
        final ErrorKPIBreakdownType breakdownType = ErrorKPIBreakdownType.fromErrorCount(
            errorKPIMetrics.getErrorCountSinceBaseline());
        // When no persisted error exists, NO_SEPARATOR fills the error slot so the breakdown name
        // keeps the same parameter layout.
        final MetricParameter criticalError = errorCode.isPresent() ? errorCode.get() : Separator.NO_SEPARATOR;

        new ValidatedCounterMetricBuilder(DownloadMetrics.SOFTWARE_RELIABILITY_BREAKDOWN)
            .addNameParameter(breakdownType)
            .addNameParameter(Separator.COLON)
            .addNameParameter(criticalError)
            .addValueParameters(getGenericTypes(download))
            .report();

        // The completion and status strings are concatenated with no separator, followed by the
        // baseline errors and the download note.
        final String qosNote = String.format("%s%s errs: %s download: %s",
            completionStatus.toReportableString(),
            statusSinceBaseline.toReportableString(),
            errorKPIMetrics.baselineErrorsAsQosNote(),
            download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser()));

        // Reliability QoS events always use severity 0, whatever errors were counted.
        reportDownloadQos(download, "Reliability", qosNote);
    }

    /*
     * This method is different from availability tracking over time because it is running over one small series
     * of events (the download play-back).
     **/
    public void reportActiveAvailabilityMetric(@Nonnull final UserDownload download,
                                               @Nonnull final Optional<MediaErrorCode> errorCode) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(errorCode, "errorCode");

        // This uses the current progress milestone, not the furthest one, so it reflects how far
        // the download had got when playback started.
        final ProgressMilestone progressMilestone = download.getProgressMilestone();
        // Any present error code counts as an unexpected error. There is no by-design distinction
        // here, unlike the passive counters.
        final ErrorStatusResult status = errorCode.isPresent() ?
            ErrorStatusResult.ENCOUNTERED_UNEXPECTED_ERRORS :
            ErrorStatusResult.NO_ERRORS;

        // PMET info:
        new ValidatedCounterMetricBuilder(DownloadMetrics.ACTIVE_AVAILABILITY)
            .addNameParameter(progressMilestone)
            .addNameParameter(status)
            .addValueParameter(getConnectivityParameter())
            .addValueParameters(getGenericTypes(download))
            .report();

        // When no error is present, set to default value of Separator.NO_SEPARATOR
        final MetricParameter errorCodeResult = errorCode.isPresent() ? errorCode.get() : Separator.NO_SEPARATOR;
        // When no error is present, set to default value of ErrorKPIBreakdownType.NO_ERRORS
        final ErrorKPIBreakdownType breakdownType = errorCode.isPresent() ?
            ErrorKPIBreakdownType.SINGLE_ERROR :
            ErrorKPIBreakdownType.NO_ERRORS;
        // Because this covers a single playback, the breakdown is always either NO_ERRORS or
        // SINGLE_ERROR and never uses an error count.
        new ValidatedCounterMetricBuilder(DownloadMetrics.ACTIVE_AVAILABILITY_BREAKDOWN)
            .addNameParameter(breakdownType)
            .addNameParameter(Separator.COLON)
            .addNameParameter(progressMilestone)
            .addNameParameter(Separator.COLON)
            .addNameParameter(errorCodeResult)
            .addValueParameter(getConnectivityParameter())
            .addValueParameters(getGenericTypes(download))
            .report();

        // For example, the note could read "<milestone>_<status> download@playstart: <note>".
        final String qosNote = String.format("%s_%s download@playstart: %s",
            progressMilestone.toReportableString(),
            status.toReportableString(),
            download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser()));
        final String detailedError = errorCode.isPresent() ? errorCode.get().toReportableString() : null;
        // An active availability error always gets severity 2, while a clean playback start gets
        // 0.
        final int severity = errorCode.isPresent() ? 2 : 0;
        reportDownloadQos(download, "Availability:Active", qosNote, detailedError, severity);
    }

    /*
     * To be called when the current time window ends and a new one begins, meaning we should
     * start over from baseline
     **/
    public void reportPassiveAvailabilityBaselineMetrics(@Nonnull final UserDownload download,
                                               @Nonnull final Optional<MediaErrorCode> errorCode,
                                               long startTimeMillis) {
        // This also guards the final report, which calls this method first. Passing a download
        // that never completed throws IllegalArgumentException before anything is reported.
        Preconditions.checkArgument(download.getFurthestMilestone() == ProgressMilestone.COMPLETED,
                "Cannot report availability for an incomplete download");
        final ErrorKPIMetrics errorKPIMetrics = download.getErrorKPIMetrics();
        final AvailabilityReportType availabilityReportType = AvailabilityReportType.BASELINE;
        final ErrorStatusResult statusSinceBaseline = errorKPIMetrics.getStatusSinceBaseline();

        // processes availabilityReportType counter
        reportPassiveAvailabilityCounterPmet(download, availabilityReportType, statusSinceBaseline, 1);

        final ErrorKPIBreakdownType breakdownType = ErrorKPIBreakdownType.fromErrorCount(errorKPIMetrics.getErrorCountSinceBaseline());
        // The error slot falls back to NO_SEPARATOR when no error was supplied, the same as in the
        // reliability breakdown.
        final MetricParameter criticalError = errorCode.isPresent() ? errorCode.get() : Separator.NO_SEPARATOR;

        new ValidatedCounterMetricBuilder(DownloadMetrics.SOFTWARE_AVAILABILITY_BREAKDOWN)
            .addNameParameter(breakdownType)
            .addNameParameter(Separator.COLON)
            .addNameParameter(criticalError)
            .addValueParameter(getConnectivityParameter())
            .addValueParameters(getGenericTypes(download))
            .report();

        // This is the window's length measured from the caller's start time. For example, a start
        // time 90000 ms ago gives "dur_ms: 90000".
        final long timeWindowDuration = System.currentTimeMillis() -  startTimeMillis;
        final String qosNote = String.format("%s%s prev_avail: %s errs: %s dur_ms: %d download: %s",
            availabilityReportType.toReportableString(),
            statusSinceBaseline.toReportableString(),
            errorKPIMetrics.availabilityAsQosNote(),
            errorKPIMetrics.allErrorsAsQosNote(),
            timeWindowDuration,
            download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser()));
        final String detailedError = errorCode.isPresent() ? errorCode.get().toReportableString() : null;
        // Severity is categorized by the furthest milestone, which is COMPLETED because of the
        // check above. With no error it is 0.
        final int severity = errorCode.isPresent() ?
            ErrorCategorization.getErrorSeverity(download.getFurthestMilestone(), errorCode.get()) :
            0;
        reportDownloadQos(download, "Availability:Passive:Baseline", qosNote, detailedError, severity);
    }

    /*
     * To be called when a download is ending or deleted, including in the case of download breakage
     * or a cancelled download. This contributes to a picture of average user experience rather than
     * a picture of software robustness - that can be found from active availability and reliability
     * metrics
     * */
    private void reportPassiveAvailabilityFinalMetrics(@Nonnull final UserDownload download,
                                              @Nonnull final Optional<MediaErrorCode> priorErrorCode) {
        // The final report first closes the current window as a baseline. It uses the TTL config's
        // last-updated time as the window start, so dur_ms measures from that point.
        reportPassiveAvailabilityBaselineMetrics(download, priorErrorCode,
                mDownloadQueueConfig.getAvailabilityBaselineTtlConfig().getLastUpdatedMillis());

        ErrorKPIMetrics errorKPIMetrics = download.getErrorKPIMetrics();
        // startNewBaseline returns a metrics value held only in this local variable. The tallies
        // and rates below are read from it, not from the download's own metrics.
        errorKPIMetrics = ErrorKPIMetricsTransitions.startNewBaseline(errorKPIMetrics);
        final AvailabilityReportType availabilityReportType = AvailabilityReportType.FINAL;

        // processes availabilityReportType
        reportPassiveAvailabilityCounterPmet(download, availabilityReportType, ErrorStatusResult.NO_ERRORS,
                errorKPIMetrics.getTimesAvailableWithoutErrors());
        // Each status is counted with an increment equal to its tally. For example, 5 clean
        // windows add 5 to the NO_ERRORS series in one report, instead of five separate reports.
        reportPassiveAvailabilityCounterPmet(download, availabilityReportType, ErrorStatusResult.ENCOUNTERED_UNEXPECTED_ERRORS,
                errorKPIMetrics.getTimesUnavailableWithUnexpectedErrors());
        reportPassiveAvailabilityCounterPmet(download, availabilityReportType, ErrorStatusResult.ENCOUNTERED_UNEXPECTED_AND_BY_DESIGN_ERRORS,
                errorKPIMetrics.getTimesUnavailableWithUnexpectedAndByDesignErrors());
        reportPassiveAvailabilityCounterPmet(download, availabilityReportType, ErrorStatusResult.ENCOUNTERED_BY_DESIGN_ERRORS,
                errorKPIMetrics.getTimesUnavailableWithByDesignErrors());

        // The rate metrics are skipped whenever the metrics report no rate, for example when there
        // is nothing to compute a rate from.
        reportPassiveAvailabilityRatePmet(download,
                AvailabilityType.UNEXPECTED_ERRORS_ONLY,
                errorKPIMetrics.availabilityUnexpectedErrorsOnly());
        reportPassiveAvailabilityRatePmet(download,
                AvailabilityType.ALL_ERROR_TYPES,
                errorKPIMetrics.availabilityAllErrorTypes());

        // The final note uses the total error counts rather than the since-baseline counts used in
        // the baseline note.
        final String qosNote = String.format("%s avail: %s errs: %s download: %s",
                availabilityReportType.toReportableString(),
                errorKPIMetrics.availabilityAsQosNote(),
                errorKPIMetrics.totalErrorsAsQosNote(),
                download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser()));
        reportDownloadQos(download, "Availability:Passive:Final", qosNote);
     }

    private void reportPassiveAvailabilityCounterPmet(@Nonnull final UserDownload download,
                                                      @Nonnull final AvailabilityReportType availabilityReportType,
                                                      @Nonnull final ErrorStatusResult errorStatusResultType,
                                                      final int incrementValue) {
        // The increment lets one call add a whole tally. Baseline reports pass 1, and final
        // reports pass per-status counts.
        new ValidatedCounterMetricBuilder(DownloadMetrics.SOFTWARE_AVAILABILITY)
                .addNameParameter(availabilityReportType)
                .addNameParameter(errorStatusResultType)
                .addValueParameter(getConnectivityParameter())
                .addValueParameters(getGenericTypes(download))
                .setIncrementValue(incrementValue)
                .report();
    }

    private MetricParameter getConnectivityParameter() {
        // Anything short of full network access, including partial connectivity, is reported as
        // OFFLINE.
        return mNetworkConnectionManager.getNetworkInfo().hasFullNetworkAccess() ? ClientMode.ONLINE : ClientMode.OFFLINE;
    }

    private void reportPassiveAvailabilityRatePmet(@Nonnull final UserDownload download,
                                                   @Nonnull final AvailabilityType type,
                                                   @Nonnull final Optional<Float> rate) {
        // An absent rate sends nothing. The caller does not need to check.
        if (!rate.isPresent()) {
            return;
        }
        // Formatting with the type list yields the metric's name and its dimension list, which are
        // then reused for a quantized timer metric carrying the rate.
        CounterMetric counterMetric = DownloadMetrics.SOFTWARE_AVAILABILITY_RATE.format(
                ImmutableList.of(type), getTypes(download));
        final String metricName = counterMetric.getName();
        final ImmutableList<String> dimensions = counterMetric.getTypeList();
        final QuantizedMetric metric = new QuantizedMetric(metricName, dimensions, rate.get(), 100000L);
        Profiler.reportTimerMetric(metric);
    }

    /**
     * Track downloads that occur the moment the user hits play
     */
    public void reportDownloadPlayback(@Nonnull final UserDownload download) {
        Preconditions.checkNotNull(download, "download");

        // Connectivity is read once at call time and added as a value dimension, alongside the
        // title's content type.
        MetricParameter connectivityStatus = getConnectivityParameter();
        new ValidatedCounterMetricBuilder(DownloadMetrics.DOWNLOAD_PLAYBACK)
                .addValueParameter(connectivityStatus)
                .addValueParameter(download.getTitleMetadata().getContentType())
                .addValueParameters(getGenericTypes(download))
                .report();

        // The progress milestone is prefixed to the note so the event shows how far the download
        // had got when playback began.
        reportDownloadQos(download, "DownloadPlayback",
                String.format("%s %s", download.getProgressMilestone(),
                        download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser())));
    }

    /**
     * Track when a download becomes ready to watch.
     */
    public void reportDownloadReadyToWatch(@Nonnull final UserDownload download) {
        Preconditions.checkNotNull(download, "download");

        // The ready-to-watch counter has no name parameter and is sliced only by the generic
        // dimensions.
        new ValidatedCounterMetricBuilder(DownloadMetrics.READY_TO_WATCH)
                .addValueParameters(getGenericTypes(download))
                .report();

        reportDownloadQos(download, "ReadyToWatch",
                String.format("The following download is ready to watch, %s",
                        download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser())));
    }

    /**
     * Report the success of a download sync action
     */
    public void reportDownloadSyncActionSuccess(@Nonnull final UserDownload download,
                                                @Nonnull final DownloadSyncType downloadSyncAction,
                                                @Nonnull final String result) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(downloadSyncAction, "downloadSyncAction");
        Preconditions.checkNotNull(result, "result");
        // Success is counted through the plain sync counter, while failures use the error-code
        // variant.
        reportDownloadSyncMetric(download, downloadSyncAction, Result.Success);
        final String qosNote = String.format("Success:%s, Download:%s",
            result, download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser()));
        // The sync action's enum name becomes the QoS subtype, so blacklisting that name
        // suppresses the QoS event but not the counter.
        reportDownloadQos(download, downloadSyncAction.name(), qosNote);
    }

    /**
     * Report the failure of a download sync action
     * @param download Download.
     * @param downloadSyncAction Sync action type.
     * @param result Result string.
     * @param errorCode Error code.
     */
    public void reportDownloadSyncActionFailure(@Nonnull final UserDownload download,
                                                @Nonnull final DownloadSyncType downloadSyncAction,
                                                @Nonnull final String result,
                                                @Nonnull final Optional<MetricParameter> errorCode) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(downloadSyncAction, "downloadSyncAction");
        Preconditions.checkNotNull(result, "result");
        Preconditions.checkNotNull(errorCode, "errorCode");
        // The download is wrapped as present so the failure counter gets the generic dimensions.
        reportDownloadSyncFailureMetric(Optional.of(download), downloadSyncAction, Result.Failure, errorCode);
        // The result string is sent as the detailed error with severity 0, and the download note
        // serves as the description.
        reportDownloadQos(download, downloadSyncAction.name(), download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser()),
                result, 0);
    }

    /**
     * This overload is for failures with no UserDownload. The result may be null and is not
     * checked.
     */
    public void reportDownloadSyncActionFailure(@Nonnull final String titleId,
                                                @Nonnull final DownloadSyncType downloadSyncAction,
                                                @Nullable final String result,
                                                @Nonnull final Optional<MetricParameter> errorCode) {
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(downloadSyncAction, "downloadSyncAction");
        Preconditions.checkNotNull(errorCode, "errorCode");
        // With the download absent, the failure counter carries no value dimensions at all.
        reportDownloadSyncFailureMetric(Optional.absent(), downloadSyncAction, Result.Failure, errorCode);

        // This bypasses reportDownloadQos, so there is no session, path, delivery type or
        // note-length check. The error code string becomes the description, the result the
        // detailed error, and the severity is 2.
        queueMetric(titleId, null, null, null, downloadSyncAction.name(),
                errorCode.isPresent() ? errorCode.get().toReportableString() : null, result,
                2);
    }

    /**
     * Report metric when an unexpected sync action is received
     */
    public void reportUnexpectedSyncAction(@Nonnull final ActionType actionType) {
        Preconditions.checkNotNull(actionType, "actionType");
        // The unexpected-action counter is named only by the action type and has no download
        // dimensions.
        new ValidatedCounterMetricBuilder(DownloadMetrics.UNEXPECTED_SYNC_ACTION)
            .addNameParameter(actionType)
            .report();
    }

    public void reportDownloadSyncActionAndReason(@Nonnull final ActionType actionType,
                                                  @Nonnull final String reason) {
        Preconditions.checkNotNull(actionType, "actionType");
        Preconditions.checkNotNull(reason, "reason");
        // The free-text reason is mapped to a SyncActionReason before it becomes part of the
        // counter name.
        new ValidatedCounterMetricBuilder(DownloadMetrics.SYNC_ACTION_AND_REASON)
            .addNameParameter(actionType)
            .addNameParameter(Separator.COLON)
            .addNameParameter(SyncActionReason.getSyncActionReason(reason))
            .report();
    }

    /**
     * Report no-op download sync action.
     */
    public void reportDownloadSyncActionNoOp(@Nonnull final UserDownload download,
                                             @Nonnull final DownloadSyncType downloadSyncAction,
                                             @Nonnull final Optional<String> result,
                                             @Nonnull final Optional<MetricParameter> noOpReason) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(downloadSyncAction, "downloadSyncAction");
        // noOpReason is not checked, so null fails at isPresent below with a NullPointerException.
        Preconditions.checkNotNull(result, "result");

        // With a reason, the UpToDate result goes to the reason-code counter; without one, it goes
        // to the plain sync counter.
        if (noOpReason.isPresent()) {
            reportDownloadSyncNoOpMetric(download, downloadSyncAction, Result.UpToDate, noOpReason.get());
        } else {
            reportDownloadSyncMetric(download, downloadSyncAction, Result.UpToDate);
        }

        // The QoS event is optional. With no result text, only the counter is reported.
        if (result.isPresent()) {
            reportDownloadQos(download, downloadSyncAction.name(), result.get());
        }
    }

    /**
     * Report download sync failure to PMET with the error code given.
     */
    private void reportDownloadSyncFailureMetric(@Nonnull final Optional<UserDownload> download,
                                                 @Nonnull final DownloadSyncType downloadSyncAction,
                                                 @Nonnull final Result result,
                                                 @Nonnull final Optional<MetricParameter> errorCode) {
        // The name is built as action:result:code, and a missing code defaults to
        // DOWNLOAD_UNKNOWN_ERROR. For example, a failure with no code reads
        // "<action>:Failure:<unknown error>".
        final ValidatedCounterMetricBuilder downloadSyncFailureMetric =
                new ValidatedCounterMetricBuilder(DownloadMetrics.DOWNLOAD_SYNC_WITH_ERROR_CODE)
                .addNameParameter(downloadSyncAction)
                .addNameParameter(Separator.COLON)
                .addNameParameter(result)
                .addNameParameter(Separator.COLON)
                .addNameParameter(errorCode.or(StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR));

        // Generic dimensions are added only when a download is known. The title-only overload
        // reports without them.
        if (download.isPresent()) {
            downloadSyncFailureMetric.addValueParameters(getGenericTypes(download.get()));
        }

        downloadSyncFailureMetric.report();
    }

    /**
     * Report metric to PMET for the sync trigger.
     */
    public static void reportDownloadSyncTriggerPmet(@Nonnull final SyncTrigger syncTrigger) {
        Preconditions.checkNotNull(syncTrigger, "syncTrigger");
        // The counter is static and named only by the trigger, with no instance state involved.
        new ValidatedCounterMetricBuilder(DownloadMetrics.DOWNLOAD_SYNC_TRIGGER)
                .addNameParameters(ImmutableList.of(syncTrigger))
                .report();
    }

    /**
     * Report metric to PMET for the Charon sync service success.
     */
    public static void reportCharonSyncServiceSuccessPmet() {
        // The success counter has a fixed name parameter of Success and no dimensions.
        new ValidatedCounterMetricBuilder(CharonMetrics.CHARON_SYNC_SERVICE_SUCCESS)
                .addNameParameters(ImmutableList.of(Result.Success))
                .report();
    }

    /**
     * Report metric to PMET for the Charon sync service failures.
     */
    public static void reportCharonSyncServiceFailurePmet(@Nonnull final CharonSyncErrorType errorType) {
        Preconditions.checkNotNull(errorType, "errorType");
        // The name is built as Failure:<errorType>.
        new ValidatedCounterMetricBuilder(CharonMetrics.CHARON_SYNC_SERVICE_FAILURE)
                .addNameParameters(ImmutableList.of(Result.Failure, Separator.COLON, errorType))
                .report();
    }

    /**
     * Report metric to PMET for the Charon sync errors.
     */
    public static void reportCharonSyncErrorPmet(@Nonnull final CharonSyncErrorType errorType) {
        Preconditions.checkNotNull(errorType, "errorType");
        // This counter is named only by the error type, without the Failure prefix used by the
        // service-failure counter.
        new ValidatedCounterMetricBuilder(CharonMetrics.CHARON_SYNC_ERROR)
                .addNameParameter(errorType)
                .report();
    }

    /**
     * Report metric to PMET for the Charon sync action errors.
     */
    public static void reportCharonSyncActionErrorPmet(@Nonnull final CharonSyncErrorType errorType,
                                                       @Nonnull final ActionType actionType) {
        Preconditions.checkNotNull(errorType, "errorType");
        Preconditions.checkNotNull(actionType, "actionType");
        // The name puts the action first, as <action>:<errorType>.
        new ValidatedCounterMetricBuilder(CharonMetrics.CHARON_SYNC_ACTION_ERROR)
                .addNameParameter(actionType)
                .addNameParameter(Separator.COLON)
                .addNameParameter(errorType)
                .report();
    }

    /**
     * Report metric to PMET for the number of times the Charon sync is skipped in the sync service.
     */
    public static void reportCharonSyncSkippingPmet(@Nonnull final CharonSyncSkippingType skippingType) {
        Preconditions.checkNotNull(skippingType, "skippingType");
        // Each call adds one to the series for its skipping type.
        new ValidatedCounterMetricBuilder(CharonMetrics.CHARON_SYNC_SKIPPING)
                .addNameParameter(skippingType)
                .report();
    }

    /**
     * Report metric to PMET for the sync workflow start.
     */
    public void reportSyncWorkflowStart(@Nonnull final SyncTrigger syncTrigger) {
        Preconditions.checkNotNull(syncTrigger, "syncTrigger");
        final ValidatedCounterMetricBuilder syncWorkflowStartMetric =
                new ValidatedCounterMetricBuilder(CharonMetrics.CHARON_SYNC_WORKFLOW_START)
                .addNameParameter(syncTrigger);
        // The start and end counters share the same trigger naming, so their counts can be
        // compared per trigger.
        syncWorkflowStartMetric.report();
    }

    /**
     * Report metric to PMET for the sync workflow end.
     */
    public void reportSyncWorkflowEnd(@Nonnull final SyncTrigger syncTrigger) {
        Preconditions.checkNotNull(syncTrigger, "syncTrigger");
        final ValidatedCounterMetricBuilder syncWorkflowEndMetric =
                new ValidatedCounterMetricBuilder(CharonMetrics.CHARON_SYNC_WORKFLOW_END)
                .addNameParameter(syncTrigger);
        // This mirrors the start counter and is named by the same trigger.
        syncWorkflowEndMetric.report();
    }

    /**
     * Report metric to Profiler for the sync workflow start to end duration in milliseconds
     */
    public void reportSyncWorkflowCompletionDurationMillis(@Nonnull final SyncTrigger syncTrigger,
                                                           @Nonnegative final long durationMillis) {
        Preconditions.checkNotNull(syncTrigger, "syncTrigger");
        Preconditions2.checkNonNegative(durationMillis, "durationMillis");

        // For example, a trigger whose reportable string is X produces
        // "Charon:SyncWorkflowDuration:X" with the single dimension "Metric".
        final String metricName = String.format(
                "Charon:SyncWorkflowDuration:%s", syncTrigger.toReportableString());
        Profiler.reportTimerMetric(new DurationMetric(metricName,
                ImmutableList.of("Metric"),  durationMillis));
    }

    /**
     * Report metric to Profiler for the sync workflow interval in minutes
     */
    public void reportSyncWorkflowIntervalMins(@Nonnull final SyncTrigger syncTrigger,
                                               @Nonnegative final long intervalMins) {
        Preconditions.checkNotNull(syncTrigger, "syncTrigger");
        Preconditions2.checkNonNegative(intervalMins, "intervalMin");

        final String metricName = String.format(
                "Charon:SyncWorkflowInterval:%s", syncTrigger.toReportableString());
        // The value is passed to DurationMetric unchanged in minutes, so this series is in
        // different units from the millisecond duration metric above.
        Profiler.reportTimerMetric(new DurationMetric(metricName,
                ImmutableList.of("Metric"),  intervalMins));
    }

    /**
     * Report metric to Profiler for the minutes to next sync
     */
    public void reportSyncWorkflowMinutesToNextSync(@Nonnull final SyncTrigger syncTrigger,
                                                    @Nonnegative final long minutesToNextSync) {
        Preconditions.checkNotNull(syncTrigger, "syncTrigger");
        Preconditions2.checkNonNegative(minutesToNextSync, "minutesToNextSync");

        final String metricName = String.format(
                "Charon:SyncWorkflowMinutesToNextSync:%s", syncTrigger.toReportableString());
        // As with the interval metric, the value stays in minutes inside a DurationMetric.
        Profiler.reportTimerMetric(new DurationMetric(metricName,
                ImmutableList.of("Metric"),  minutesToNextSync));
    }

    /**
     * Report metric to Profiler for the duration since the last successful sync in seconds.
     */
    public void reportDurationSinceLastSuccessfulSyncSecs(@Nonnull final DownloadSyncType syncType,
                                                          @Nonnull final DrmScheme drmScheme,
                                                          @Nonnegative final long durationSecs) {
        Preconditions.checkNotNull(syncType, "syncType");
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        Preconditions2.checkNonNegative(durationSecs, "durationSecs");

        final String metricName = String.format(
                "Charon:DurationSinceLastSuccessfulSync:%s", syncType.toReportableString());
        // The DRM scheme becomes a second dimension, for example "DrmScheme:<name>", so the same
        // sync type is split per scheme.
        Profiler.reportTimerMetric(new DurationMetric(metricName,
                ImmutableList.of("Metric", String.format("DrmScheme:%s", drmScheme.name())),
                durationSecs));
    }

    /**
     * Report download sync to pmet.
     */
    private void reportDownloadSyncMetric(@Nonnull final UserDownload download,
                                          @Nonnull final DownloadSyncType downloadSyncAction,
                                          @Nonnull final Result result) {
        // The name is action:result, and the download's generic dimensions are added as values.
        new ValidatedCounterMetricBuilder(DownloadMetrics.DOWNLOAD_SYNC)
            .addNameParameter(downloadSyncAction)
            .addNameParameter(Separator.COLON)
            .addNameParameter(result)
            .addValueParameters(getGenericTypes(download))
            .report();
    }

    /**
     * Report no-op download sync action to pmet.
     */
    private void reportDownloadSyncNoOpMetric(@Nonnull final UserDownload download,
                                              @Nonnull final DownloadSyncType downloadSyncAction,
                                              @Nonnull final Result result,
                                              @Nonnull final MetricParameter noOpReason) {
        // The name is action:result:reason, giving one series per no-op reason.
        new ValidatedCounterMetricBuilder(DownloadMetrics.DOWNLOAD_SYNC_WITH_NO_OP_REASON_CODE)
                .addNameParameter(downloadSyncAction)
                .addNameParameter(Separator.COLON)
                .addNameParameter(result)
                .addNameParameter(Separator.COLON)
                .addNameParameter(noOpReason)
                .addValueParameters(getGenericTypes(download))
                .report();
    }

    /**
     * Report the result of attempting to save a title.
     *
     * @param download UserDownload.
     * @param result Save result.
     */
    public void reportSaveResult(@Nonnull final UserDownload download,
                                 @Nonnull final String result) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(result, "result");

        // The free-text result is converted with Result.fromString for the counter name, while the
        // raw string is kept in the QoS note.
        new ValidatedCounterMetricBuilder(DownloadMetrics.DOWNLOAD_SAVE)
            .addNameParameter(Result.fromString(result))
            .addValueParameters(getGenericTypes(download))
            .report();

        reportDownloadQos(download, "Save",
                String.format("Result:%s, Download:%s",
                        result, download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser())));
    }

    /**
     * Report metric to PMET for an attempt to retry a Download, if it encountered an error and has not
     * expired.
     */
    public void reportAutomaticRetryFailure(@Nonnull final UserDownload download,
                                              @Nonnull final MediaErrorCode mediaErrorCode, final int retryAttempt) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(mediaErrorCode, "mediaErrorCode");
        // Retry attempts start at 1, so zero or negative values are rejected before anything is
        // reported.
        Preconditions2.checkPositive(retryAttempt, "retryAttempt");

        // Failure always carries an error code, which reportAutomaticRetryInternal insists on.
        reportAutomaticRetryInternal(download, mediaErrorCode, retryAttempt, false /*success*/);
    }

    /**
     * Report metric to PMET for an attempt to retry a Download if the retry attempt succeeds.
     */
    public void reportAutomaticRetrySuccess(@Nonnull final UserDownload download, final int retryAttempt) {
        Preconditions.checkNotNull(download, "download");
        Preconditions2.checkPositive(retryAttempt, "retryAttempt");
        // A success passes a null error code, which the internal method allows only when success
        // is true.
        reportAutomaticRetryInternal(download, null, retryAttempt, true /*success*/);
    }

    /*
     * Report metric to PMET for ReadyNowStatusUpdate. This metric is a user-centric, handled as a single event.
     */
    public void reportReadyNowStatusUpdate(@Nonnull final UserDownload download,
                                             @Nonnull final ReportState readyNowReportState,
                                             final int payloadStatus) {

        // The raw payload status is wrapped as a ReportableInteger for the counter name, while the
        // QoS note below prints the raw integer.
        final ReportableInteger translatedPayloadStatus = new ReportableInteger(payloadStatus, 3, 22, "Unknown");

        new ValidatedCounterMetricBuilder(DownloadMetrics.READY_NOW_STATUS_UPDATE)
                .addNameParameter(translatedPayloadStatus)
                .addNameParameter(Separator.DASH)
                .addNameParameter(readyNowReportState)
                .addValueParameters(getGenericTypes(download))
                .report();

        // The subtype is fixed as ReadyNowStatusUpdate, and the note carries the report state's
        // name and the raw status.
        reportDownloadQos(download, "ReadyNowStatusUpdate", String.format(
                "Status:%s, Translated:%s, Download: %s", readyNowReportState.getName(), payloadStatus,
                download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser())));
    }

    /**
     * Called when user turns on or off Ready Now. This sends a QoS event with details.
     *
     * @param isReadyNow The updated Ready Now status.
     */
    public void reportReadyNowStatusChange(final boolean isReadyNow) {
        final String message = String.format("Ready Now is now set to %s", isReadyNow);
        // Informational metrics skip the blacklist check in queueMetric, so this event is queued
        // whatever the configured subtype blacklist says.
        queueInformationMetric("ReadyNowSettingsChange", message);
    }

    /**
     * Reports an unexpected minutes-to-next-sync value as an error condition QoS event.
     */
    public void reportUnexpectedMinutesToNextSync(long minutesToNextSync) {
        final String saveResultMessage =
                String.format("MinutesToNextSync is unexpected value %d", minutesToNextSync);
        // This is sent as an ErrorCondition informational event, which, unlike download QoS
        // events, bypasses the blacklist.
        queueInformationMetric("ErrorCondition", saveResultMessage);
    }

    /**
     * Report the download profile adjustment count in PMET. Also sends a QoS event with detais.
     */
    public void reportDownloadProfileAdjustment(@Nonnull final Result result,
                                                @Nonnull final MetricParameter adjustmentReason,
                                                @Nonnull final MetricParameter adjustmentErrorType) {
        Preconditions.checkNotNull(result, "result");
        Preconditions.checkNotNull(adjustmentReason, "adjustmentReason");
        Preconditions.checkNotNull(adjustmentErrorType, "adjustmentErrorType");

        // The name is built as result:reason:errorType, with no download dimensions.
        new ValidatedCounterMetricBuilder(DownloadMetrics.DOWNLOAD_PROFILE_ADJUSTMENT)
                .addNameParameter(result)
                .addNameParameter(Separator.COLON)
                .addNameParameter(adjustmentReason)
                .addNameParameter(Separator.COLON)
                .addNameParameter(adjustmentErrorType)
                .report();

        final String qosDescription = String.format(
                "DownloadProfileAdjustment Status:%s, Reason:%s, Error:%s",
                result.toReportableString(), adjustmentReason.toReportableString(),
                adjustmentErrorType.toReportableString());
        // The description is queued as an informational event under the ProfileDownload subtype,
        // with no title or session.
        queueInformationMetric("ProfileDownload", qosDescription);
    }

    /**
     * Report metrics that track user's average download/delete time as well as still-active download counts (by state).
     *
     * @param download The download for which the metrics are being recorded.
     * @param delete Does the download end due to a delete.
     */
    private void reportDownloadTimeMetrics(@Nonnull final UserDownload download,
                                           final boolean delete) {
        // All durations are read from the download's accumulated time-to-download metrics, so the
        // values reflect the whole life of the download up to this transition.
        final TimeToDownloadMetrics timeToDownloadMetrics = download.getTimeToDownloadMetrics();

        final long activeMs = timeToDownloadMetrics.getExecutionActiveDurationMs();
        final long inactiveMs = timeToDownloadMetrics.getExecutionInactiveDurationMs();
        final long disabledMs = timeToDownloadMetrics.getExecutionDisabledDurationMs();

        // Execution time is the sum of the active, inactive and disabled durations. Queued time is
        // kept apart and only added for the Total metric.
        final long totalDurationMs = activeMs + inactiveMs + disabledMs;
        final long queuedMs = timeToDownloadMetrics.getQueuedDurationMs();

        // A download with no recorded execution or queued time sends nothing, not even zero-valued
        // latencies.
        if (totalDurationMs == 0 && queuedMs == 0) {
            // If download flows through executionQueue without any state change, there is no need to send this set of metrics.
            return;
        }

        // If the actual runtime is not present, fall back to the title runtime, though the two may differ.
        final long runTime = download.getActualRuntimeInMs().or(download.getTitleMetadata().getRuntime());

        // The category prefixes every metric name and also serves as the QoS subtype for each
        // latency event.
        final String category = delete ? "TimeToDelete" : "TimeToDownload";
        // Six latencies are sent. For example, active 60000, inactive 20000, disabled 0 and queued
        // 5000 give Execution 80000 and Total 85000.
        reportDownloadLatency(download, String.format("%s:Execution:Active", category), activeMs, category);
        reportDownloadLatency(download, String.format("%s:Execution:Inactive", category), inactiveMs, category);
        reportDownloadLatency(download, String.format("%s:Execution:Disabled", category), disabledMs, category);
        reportDownloadLatency(download, String.format("%s:Execution", category), totalDurationMs, category);
        reportDownloadLatency(download, String.format("%s:Queued", category), queuedMs, category);
        reportDownloadLatency(download, String.format("%s:Total", category), queuedMs + totalDurationMs, category);
        // The speed metric is skipped when the runtime is 0, which avoids dividing by a zero
        // runtime.
        if (runTime != 0) {
            final String metricNamePrefix = mDownloadReporterHelper.getMetricNamePrefix(download);
            // The speed is active time divided by runtime. For example, 60000 ms of active time
            // for a 120000 ms title gives 0.5.
            final QuantizedMetric downloadSpeedMetric = new QuantizedMetric(
                    String.format("%s%sSpeed", metricNamePrefix, category),
                    getLatencyTypeList(download), activeMs * 1.0 / (runTime * 1.0), 1000L /* bucket */);
            Profiler.reportTimerMetric(downloadSpeedMetric);
        }
    }

    private ImmutableList<String> getLatencyTypeList(@Nonnull UserDownload download) {
        // These are string dimensions for timer metrics: a fixed "Metric", then location, type and
        // quality. Unlike getGenericTypes, there is no owning-application dimension.
        return ImmutableList.of(
                "Metric",
                String.format("Location:%s", download.getUserDownloadLocation().getPersistenceName()),
                String.format("Type:%s", download.getType().getPersistenceName()),
                String.format("Quality:%s", download.getDownloadQuality().name()));
    }

    /**
     * Reports a latency duration metric.
     *
     * @param download The download to report the metric for.
     * @param category The category of the metric.
     * @param durationMs The latency metric, in ms.
     */
    private void reportDownloadLatency(@Nonnull final UserDownload download,
                                       @Nonnull final String category,
                                       @Nonnegative final long durationMs,
                                       @Nonnull final String qosEventSubType) {
        final String metricNamePrefix = mDownloadReporterHelper.getMetricNamePrefix(download);
        // The helper's per-download prefix is prepended. For example,
        // "<prefix>TimeToDownload:Queued" is the name used both for the timer and in the QoS note.
        final String metricName = metricNamePrefix.concat(category);
        final ImmutableList<String> typeList = getLatencyTypeList(download);

        final DurationMetric latencyMetric = new DurationMetric(metricName, typeList, durationMs);
        Profiler.reportTimerMetric(latencyMetric);
        // Every latency also produces a QoS event, so one completion can queue six latency events
        // on top of the transition events.
        reportDownloadQos(download, qosEventSubType, String.format("%s=%s (ms)", metricName, durationMs));
    }

    private void reportDownloadQos(@Nonnull final UserDownload download, @Nonnull final String description, @Nonnull final String message) {
        // This is the common path with no detailed error and severity 0.
        reportDownloadQos(download, description, message, null, 0);
    }

    private void reportDownloadQos(@Nonnull final UserDownload download, @Nonnull final String description, @Nonnull final String message,
                                   @Nullable final String detailedErrorDescription, @Nonnegative final int severity) {

        final int qosNoteLength = message.length();
        // Only the message's length is checked; the detailed error is not. The note is still
        // queued in full after this counter.
        if (qosNoteLength >= 475) {
            // Record a PMET counter for QoS notes that approach or exceed 500 characters.
            final String qosNoteStatus = qosNoteLength >= 500 ? "Exceeded" : "Warning";
            Profiler.reportCounterMetric(new SimpleCounterMetric(
                    String.format("DownloadQoSNoteLength:%s:%s", qosNoteStatus, description),
                    qosNoteLength));
        }
        // The ASIN becomes the title. An absent session becomes null, and the helper's delivery
        // type supplies the event type.
        queueMetric(
            download.getAsin(),
            download.getSessionId().orNull(),
            download.getStoragePath(),
            mDownloadReporterHelper.getDeliveryType(download).getReportingName(),
            description,
            message,
            detailedErrorDescription,
            severity);
    }

    private void reportAutomaticRetryInternal(@Nonnull final UserDownload download,
                                              @Nullable final MediaErrorCode mediaErrorCode,
                                              final int retryAttempt, final boolean success) {
        // A failure without an error code throws IllegalStateException before anything is
        // reported.
        Preconditions.checkState(success || (!success && mediaErrorCode != null));

        final int maxRetries = mDownloadQueueConfig.getErroredDownloadMaxRetryAttempts();
        // For example, with a maximum of 3 retries, attempt 2 succeeding gives
        // "AutomaticDownloadRetry:Success:2", and attempt 4 failing gives
        // "AutomaticDownloadRetry:Failure:ExceededMaxRetry".
        final String eventSubType =
                String.format("AutomaticDownloadRetry:%s:%s",
                        (success ? "Success" : "Failure"),
                        retryAttempt > maxRetries ? "ExceededMaxRetry" : String.valueOf(retryAttempt));
        final String qosDescription =
                String.format(eventSubType, download.toQosNote(mIdentity.getHouseholdInfo().getCurrentUser()));
        // On failure the error code is non-null, as the state check above guarantees.
        final String detailedErrorDescription = (success ? null : mediaErrorCode.toReportableString());

        // The QoS subtype is always AutomaticRetry. The formatted retry string goes into the
        // description instead.
        reportDownloadQos(download, "AutomaticRetry", qosDescription, detailedErrorDescription, 0);
        final Result metricResult = success ? Result.Success : Result.Failure;
        final ReportableInteger translatedRetryAttempt =
                new ReportableInteger(retryAttempt, 0, maxRetries, "ExceededMaxRetry");
        // The counter name is result:attempt, where the ReportableInteger is given the same
        // maximum as the subtype above.
        new ValidatedCounterMetricBuilder(DownloadMetrics.AUTOMATIC_RETRY)
                .addNameParameters(ImmutableList.of(metricResult, Separator.COLON, translatedRetryAttempt))
                .addValueParameters(getGenericTypes(download))
                .report();
    }

    private ImmutableList<MetricParameter> getGenericTypes(@Nonnull final UserDownload download) {
        // The owning application is resolved from the download's package name on every call, so
        // each metric reflects the app manager's current mapping.
        final OwningApplication owningApplication = mAppUidManager.getApplicationFromPackage(download.getOwningAppPackageName());
        // Add dimensions for location, type, quality, and application
        return ImmutableList.of(download.getUserDownloadLocation(),
                                download.getType(),
                                download.getDownloadQuality(),
                                owningApplication);
    }

    /**
     * Gets an immutable list of types based on the download.
     */
    private ImmutableList<ImmutableList<MetricParameter>> getTypes(@Nonnull final UserDownload download) {
        // The first entry is an empty list, followed by one single-dimension list each for
        // location, type, quality and owning application. The list is passed to format alongside
        // name parameters to build the metric name and dimensions.
        final OwningApplication owningApplication = mAppUidManager.getApplicationFromPackage(download.getOwningAppPackageName());

        final Builder<ImmutableList<MetricParameter>> typeBuilder = new ImmutableList.Builder<>();
        typeBuilder.add(ImmutableList.<MetricParameter>of());
        typeBuilder.add(ImmutableList.of(download.getUserDownloadLocation()));
        typeBuilder.add(ImmutableList.of(download.getType()));
        typeBuilder.add(ImmutableList.of(download.getDownloadQuality()));
        typeBuilder.add(ImmutableList.of(owningApplication));
        return typeBuilder.build();
    }

    /**
     * Queues the metrics to the report queue.
     */
    private void queueMetric(@Nonnull final String title,
                             @Nullable final String sessionId,
                             @Nullable final File storagePath,
                             @Nullable final String eventType,
                             @Nonnull final String eventSubType,
                             @Nullable final String qosDescription,
                             @Nullable final String detailedErrorDescription,
                             @Nonnegative final int severity) {
        // Event subtypes on the configured blacklist are not reported
        if (mDownloadQueueConfig.getQosReportingEventSubtypeBlacklist().contains(eventSubType)) {
            // A blacklisted subtype is logged and dropped before any task is created, so it never
            // waits on the latch.
            DLog.logf("DWNLD UserDownloadEventReporter: suppressing reporting for event_subtype=%s", eventSubType);
            return;
        }

        // The call arguments are captured into a runnable and reporting happens on the executor.
        // This call returns without waiting for initialization.
        mExecutorService.execute(new ReportMetric(title, sessionId, storagePath, eventType, eventSubType,
                qosDescription, detailedErrorDescription, severity));
    }

    /**
     * Queues information metrics (without associated title/session id) to the report queue.
     */
    private void queueInformationMetric(@Nonnull final String eventSubType, @Nonnull final String qosDescription) {
        // No title, session or blacklist is involved here; only the subtype and the description
        // are carried to the executor.
        mExecutorService.execute(new ReportInformationMetric(eventSubType, qosDescription));
    }

    /** Submits metric to the client download event reporter. */
    private class ReportMetric implements Runnable {
        /**
         * These values are captured at queue time, so later changes to the download do not affect
         * what is reported.
         */
        private final String title;
        private final String sessionId;
        private final File storagePath;
        private final String eventType;
        private final String eventSubType;
        private final String qosDescription;
        private final String detailedErrorDescription;
        private final int severity;

        /**
         * See {@link com.amazon.avod.userdownload.ClientDownloadEventReporter} for argument descriptions.
         */
        ReportMetric(@Nonnull final String title,
                     @Nullable final String sessionId,
                     @Nullable final File storagePath,
                     @Nullable final String eventType,
                     @Nonnull final String eventSubType,
                     @Nullable final String qosDescription,
                     @Nullable final String detailedErrorDescription,
                     @Nonnegative final int severity) {
            this.title = title;
            this.sessionId = sessionId;
            this.storagePath = storagePath;
            this.eventType = eventType;
            this.eventSubType = eventSubType;
            this.qosDescription = qosDescription;
            this.detailedErrorDescription = detailedErrorDescription;
            this.severity = severity;
        }

        /**
         * Each task blocks its executor thread uninterruptibly until initialize completes the
         * latch. Only then is the shared reporter read, which is why the task never sees it as
         * null.
         */
        @Override
        public void run() {
            // Block until the reporter has been initialized
            mInitializationLatch.waitOnInitializationUninterruptibly();
            // The storage path is sent as a string or null. The description is lowercased using
            // the default locale; the detailed error is sent unchanged.
            mDownloadQosReporter.reportMetric(
                    eventSubType,
                    title,
                    sessionId,
                    storagePath != null ? storagePath.toString() : null,
                    eventType,
                    qosDescription != null ? qosDescription.toLowerCase() : null,
                    detailedErrorDescription,
                    severity);
        }
    }

    /** Submits informational metric to the client download event reporter. */
    private class ReportInformationMetric implements Runnable {
        /**
         * Only the subtype and description are held. Informational events have no title, session
         * or severity.
         */
        private final String eventSubType;
        private final String qosDescription;

        /**
         * See {@link com.amazon.avod.userdownload.ClientDownloadEventReporter} for argument descriptions.
         */
        ReportInformationMetric(@Nonnull final String eventSubType, @Nonnull final String qosDescription) {
            this.eventSubType = eventSubType;
            this.qosDescription = qosDescription;
        }

        @Override
        public void run() {
            // Block until the reporter has been initialized
            mInitializationLatch.waitOnInitializationUninterruptibly();
            // The description is lowercased the same way as in ReportMetric. It is always non-null
            // here because both callers format it from a string literal.
            mDownloadQosReporter.reportInformationalMetric(eventSubType, qosDescription.toLowerCase());
        }
    }
}
