/*
 * Decides when error KPI tracking ends for a download state change, and derives updated
 * ErrorKPIMetrics snapshots by building new objects. processError raises the since-baseline and
 * since-milestone error counts according to the severity that ErrorCategorization assigns.
 * startNewBaseline adds the finished baseline to one of four outcome tallies and then zeroes the
 * baseline counts. Callers must keep the returned metrics, because every helper builds a new
 * ErrorKPIMetrics instead of setting values on the old one.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.metrics.pmet.DownloadMetrics;
import com.amazon.avod.userdownload.UserDownload.ErrorKPIMetrics;

import javax.annotation.Nonnull;

/**
 * Handles the lifecycle transitions for ErrorKPIMetrics.
 */
public class ErrorKPIMetricsTransitions {

    /**
     * Checks ErrorKPI state transitions for upcoming state for reliability or availability ending.
     *
     * @return true if message should be sent for reliability or availability tracking
     */
    public static boolean shouldEndErrorKPITracking(
            @Nonnull final UserDownload download, @Nonnull final UserDownloadState newState) {
        // At most one of the two checks can be true: reliability requires the furthest milestone
        // to be anything but COMPLETED, and availability requires it to be COMPLETED.
        return shouldEndReliabilityTracking(download, newState) || shouldEndAvailabilityTracking(download, newState);
    }

    /**
     * Checks for transition from ongoing to downloaded or deleted.
     *
     * @return true if message should be sent for reliability
     */
    public static boolean shouldEndReliabilityTracking(
            @Nonnull final UserDownload download, @Nonnull final UserDownloadState newState) {
        // Reaching DOWNLOADED is not checked against the current state, so any transition into
        // DOWNLOADED counts. For example, a download with furthest milestone short of COMPLETED
        // returns true for DOWNLOADED or for a first entry into a deletion state, while one
        // already at COMPLETED returns false.
        return (newState == UserDownloadState.DOWNLOADED || isDeletion(download, newState))
                && download.getFurthestMilestone() != ProgressMilestone.COMPLETED;
    }

    /**
     * Checks for transition to deleted state when reached downloaded milestone.
     *
     * @return true if message should be sent for availability
     */
    public static boolean shouldEndAvailabilityTracking(
            @Nonnull final UserDownload download, @Nonnull final UserDownloadState newState) {
        // Only deletion ends availability tracking, so a COMPLETED download that moves to
        // DOWNLOADED returns false here.
        return isDeletion(download, newState) && download.getFurthestMilestone() == ProgressMilestone.COMPLETED;
    }

    /**
     * True only when moving from outside DELETION_STATES into it. Moving from one deletion state
     * to another returns false, so tracking is not ended a second time.
     */
    private static boolean isDeletion(@Nonnull final UserDownload download, @Nonnull final UserDownloadState newState) {
        return !UserDownloadState.DELETION_STATES.contains(download.getState())
                && UserDownloadState.DELETION_STATES.contains(newState);
    }

    @Nonnull
    public static ErrorKPIMetrics processError(@Nonnull final ErrorKPIMetrics oldMetrics,
                                               @Nonnull final ProgressMilestone milestone,
                                               @Nonnull final MediaErrorCode errorCode) {
        // Severity depends on the milestone as well as the code, so the same error code can be
        // counted differently at different milestones.
        final int severity = ErrorCategorization.getErrorSeverity(milestone, errorCode);

        switch (severity) {
            case ErrorCategorization.UNEXPECTED:
                return incrementUnexpectedErrorCount(oldMetrics);
            case ErrorCategorization.BY_DESIGN:
                return incrementByDesignErrorCount(oldMetrics);
            // Any other severity returns the same oldMetrics instance with every count unchanged.
            default:
                return oldMetrics;
        }
    }

    @Nonnull
    public static ErrorKPIMetrics startNewBaseline(@Nonnull final ErrorKPIMetrics oldMetrics) {
        // Statuses are checked in order, with the combined unexpected-and-by-design case first.
        // Any status that matches none of the three counts as available without errors, so exactly
        // one outcome tally grows by 1.
        ErrorKPIMetrics nextMetrics = oldMetrics.getStatusSinceBaseline() == DownloadMetrics.ErrorStatusResult.ENCOUNTERED_UNEXPECTED_AND_BY_DESIGN_ERRORS ?
                incrementUnavailableWithUnexpectedAndByDesignErrors(oldMetrics) :
                oldMetrics.getStatusSinceBaseline() == DownloadMetrics.ErrorStatusResult.ENCOUNTERED_UNEXPECTED_ERRORS ?
                        incrementUnavailableWithUnexpectedErrors(oldMetrics) :
                        oldMetrics.getStatusSinceBaseline() == DownloadMetrics.ErrorStatusResult.ENCOUNTERED_BY_DESIGN_ERRORS ?
                                incrementUnavailableWithByDesignErrors(oldMetrics) :
                                incrementAvailableWithoutErrors(oldMetrics);

        // The reset must come after the tally increment, because the status that picks the tally
        // is read from the counts being closed out. Milestone counts and all four tallies carry
        // over unchanged.
        return resetBaselineErrorCounts(nextMetrics);
    }

    @Nonnull
    private static ErrorKPIMetrics resetBaselineErrorCounts(@Nonnull final ErrorKPIMetrics oldMetrics) {
        // Constructor order, matching the getters used here: unexpected and by-design counts since
        // baseline, the same pair since milestone, then the four outcome tallies. Only the first
        // two are zeroed.
        return new ErrorKPIMetrics(
                0,
                0,
                oldMetrics.getUnexpectedErrorCountSinceMilestone(),
                oldMetrics.getByDesignErrorCountSinceMilestone(),
                oldMetrics.getTimesAvailableWithoutErrors(),
                oldMetrics.getTimesUnavailableWithUnexpectedErrors(),
                oldMetrics.getTimesUnavailableWithUnexpectedAndByDesignErrors(),
                oldMetrics.getTimesUnavailableWithByDesignErrors()
        );
    }

    @Nonnull
    private static ErrorKPIMetrics incrementUnexpectedErrorCount(@Nonnull final ErrorKPIMetrics oldMetrics) {
        // An unexpected error raises both its baseline and its milestone count. For example, (2,
        // 1, 5, 0, ...) becomes (3, 1, 6, 0, ...), and the by-design pair and the tallies are
        // unchanged.
        return new ErrorKPIMetrics(
                oldMetrics.getUnexpectedErrorCountSinceBaseline() + 1,
                oldMetrics.getByDesignErrorCountSinceBaseline(),
                oldMetrics.getUnexpectedErrorCountSinceMilestone() + 1,
                oldMetrics.getByDesignErrorCountSinceMilestone(),
                oldMetrics.getTimesAvailableWithoutErrors(),
                oldMetrics.getTimesUnavailableWithUnexpectedErrors(),
                oldMetrics.getTimesUnavailableWithUnexpectedAndByDesignErrors(),
                oldMetrics.getTimesUnavailableWithByDesignErrors()
        );
    }

    @Nonnull
    private static ErrorKPIMetrics incrementByDesignErrorCount(@Nonnull final ErrorKPIMetrics oldMetrics) {
        // This mirrors the unexpected case for by-design errors: positions two and four each grow
        // by 1.
        return new ErrorKPIMetrics(
                oldMetrics.getUnexpectedErrorCountSinceBaseline(),
                oldMetrics.getByDesignErrorCountSinceBaseline() + 1,
                oldMetrics.getUnexpectedErrorCountSinceMilestone(),
                oldMetrics.getByDesignErrorCountSinceMilestone() + 1,
                oldMetrics.getTimesAvailableWithoutErrors(),
                oldMetrics.getTimesUnavailableWithUnexpectedErrors(),
                oldMetrics.getTimesUnavailableWithUnexpectedAndByDesignErrors(),
                oldMetrics.getTimesUnavailableWithByDesignErrors()
        );
    }

    @Nonnull
    private static ErrorKPIMetrics incrementAvailableWithoutErrors(@Nonnull final ErrorKPIMetrics oldMetrics) {
        // Only the fifth argument, available without errors, changes. Error counts are cleared
        // afterwards by resetBaselineErrorCounts in startNewBaseline.
        return new ErrorKPIMetrics(
                oldMetrics.getUnexpectedErrorCountSinceBaseline(),
                oldMetrics.getByDesignErrorCountSinceBaseline(),
                oldMetrics.getUnexpectedErrorCountSinceMilestone(),
                oldMetrics.getByDesignErrorCountSinceMilestone(),
                oldMetrics.getTimesAvailableWithoutErrors() + 1,
                oldMetrics.getTimesUnavailableWithUnexpectedErrors(),
                oldMetrics.getTimesUnavailableWithUnexpectedAndByDesignErrors(),
                oldMetrics.getTimesUnavailableWithByDesignErrors()
        );
    }

    @Nonnull
    private static ErrorKPIMetrics incrementUnavailableWithUnexpectedErrors(@Nonnull final ErrorKPIMetrics oldMetrics) {
        // Only the sixth argument, unexpected errors only, grows by 1.
        return new ErrorKPIMetrics(
                oldMetrics.getUnexpectedErrorCountSinceBaseline(),
                oldMetrics.getByDesignErrorCountSinceBaseline(),
                oldMetrics.getUnexpectedErrorCountSinceMilestone(),
                oldMetrics.getByDesignErrorCountSinceMilestone(),
                oldMetrics.getTimesAvailableWithoutErrors(),
                oldMetrics.getTimesUnavailableWithUnexpectedErrors() + 1,
                oldMetrics.getTimesUnavailableWithUnexpectedAndByDesignErrors(),
                oldMetrics.getTimesUnavailableWithByDesignErrors()
        );
    }

    @Nonnull
    private static ErrorKPIMetrics incrementUnavailableWithUnexpectedAndByDesignErrors(
            @Nonnull final ErrorKPIMetrics oldMetrics) {
        // Only the seventh argument, for a baseline that had both unexpected and by-design errors,
        // grows by 1.
        return new ErrorKPIMetrics(
                oldMetrics.getUnexpectedErrorCountSinceBaseline(),
                oldMetrics.getByDesignErrorCountSinceBaseline(),
                oldMetrics.getUnexpectedErrorCountSinceMilestone(),
                oldMetrics.getByDesignErrorCountSinceMilestone(),
                oldMetrics.getTimesAvailableWithoutErrors(),
                oldMetrics.getTimesUnavailableWithUnexpectedErrors(),
                oldMetrics.getTimesUnavailableWithUnexpectedAndByDesignErrors() + 1,
                oldMetrics.getTimesUnavailableWithByDesignErrors()
        );
    }

    @Nonnull
    private static ErrorKPIMetrics incrementUnavailableWithByDesignErrors(
            @Nonnull final ErrorKPIMetrics oldMetrics) {
        // Only the eighth and last argument, by-design errors only, grows by 1.
        return new ErrorKPIMetrics(
                oldMetrics.getUnexpectedErrorCountSinceBaseline(),
                oldMetrics.getByDesignErrorCountSinceBaseline(),
                oldMetrics.getUnexpectedErrorCountSinceMilestone(),
                oldMetrics.getByDesignErrorCountSinceMilestone(),
                oldMetrics.getTimesAvailableWithoutErrors(),
                oldMetrics.getTimesUnavailableWithUnexpectedErrors(),
                oldMetrics.getTimesUnavailableWithUnexpectedAndByDesignErrors(),
                oldMetrics.getTimesUnavailableWithByDesignErrors() + 1
        );
    }
}
