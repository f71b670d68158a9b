/*
 * Collects outcomes of one sync type across a pass, per download: success, failure and no-op
 * counts, notes joined with " | ", and the first error code or no-op reason code seen.
 * issueReport() sends one event per recorded download and then clears all state, so the next pass
 * starts empty. A download with any failure gets a failure event, one with only successes gets a
 * success event, and one with only no-ops gets a no-op event. Duration metrics and failures for
 * downloads not on disk go straight to the event reporter without being collected.
 */
package com.amazon.avod.userdownload.sync;

import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Reporter for tracking and reporting sync action results.
 */
public class DownloadSyncReporter {
    /**
     * Every download that has any recorded outcome. issueReport() iterates only this set.
     */
    private final Set<UserDownload> mDownloads = new HashSet<UserDownload>();
    /**
     * A missing key in any count map counts as zero.
     */
    private final Map<UserDownload, Integer> mSuccessCount = new HashMap<UserDownload, Integer>();
    private final Map<UserDownload, Integer> mFailureCount = new HashMap<UserDownload, Integer>();
    private final Map<UserDownload, Integer> mNoOpCount = new HashMap<UserDownload, Integer>();

    /**
     * Each map stores that download's notes, joined in call order with " | ".
     */
    private final Map<UserDownload, String> mSuccessLog = new HashMap<UserDownload, String>();
    private final Map<UserDownload, String> mFailureLog = new HashMap<UserDownload, String>();
    private final Map<UserDownload, String> mNoOpLog = new HashMap<UserDownload, String>();

    /**
     * Holds only the first code recorded for each download; later codes are ignored.
     */
    private final Map<UserDownload, MetricParameter> mErrorCodes = new HashMap<UserDownload, MetricParameter>();
    private final Map<UserDownload, MetricParameter> mNoOpReasonCodes = new HashMap<UserDownload, MetricParameter>();

    private final DownloadSyncType mSyncType;
    private final UserDownloadEventReporter mUserDownloadEventReporter;

    /*
     * Visible for testing.
     */
    DownloadSyncReporter(@Nonnull final DownloadSyncType syncType, @Nonnull final UserDownloadEventReporter userDownloadEventReporter) {
        mSyncType = Preconditions.checkNotNull(syncType);
        mUserDownloadEventReporter = Preconditions.checkNotNull(userDownloadEventReporter);
    }

    /*
     * Visible for testing
     */
    void addSuccess(@Nonnull final UserDownload download, @Nonnull final String reason) {
        mDownloads.add(download);
        incrementCount(download, mSuccessCount);
        addNoteToLog(download, mSuccessLog, reason);
        DLog.logf("DWNLD %s success asin:%s count:%d note:%s",
                mSyncType, download.getAsin(), mSuccessCount.get(download), reason);
    }

    /*
     * Visible for testing
     */
    void addFailure(@Nonnull final UserDownload download, @Nonnull final String reason) {
        // Passes an absent code, so no error code is stored; a later call that carries a code can
        // still set one.
        addFailureWithErrorCode(download, reason, Optional.<MetricParameter>absent());
    }

    /*
     * Visible for testing
     */
    void addFailureWithErrorCode(@Nonnull final UserDownload download, @Nonnull final String reason,
            @Nonnull final Optional<MetricParameter> errorCode) {
        mDownloads.add(download);
        incrementCount(download, mFailureCount);
        addNoteToLog(download, mFailureLog, reason);

        // The first code wins. For example, failures with code A and then code B report A.
        if (errorCode.isPresent() && mErrorCodes.get(download) == null) {
            mErrorCodes.put(download, errorCode.get());
        }

        DLog.logf("DWNLD %s failure asin:%s count:%d note:%s",
                mSyncType, download.getAsin(), mFailureCount.get(download), reason);
    }

    /*
     * Visible for testing
     */
    void addDetailedFailure(@Nonnull final UserDownload download, @Nonnull final String reason, @Nonnull final String detailedReason) {
        mDownloads.add(download);
        incrementCount(download, mFailureCount);
        addNoteToLog(download, mFailureLog, reason);
        // The detailed reason is only logged. Only the short reason enters the failure notes sent
        // in the report.
        DLog.logf("DWNLD %s failure asin:%s count:%d detail:%s",
                mSyncType, download.getAsin(), mFailureCount.get(download), detailedReason);

    }

    /*
     * Visible for testing
     */
    void addNoOp(@Nonnull final UserDownload download, @Nonnull final Optional<String> reason,
            @Nonnull final Optional<MetricParameter> reasonCode) {
        // The no-op is counted even when there is no reason; a note is added only when a reason is
        // present.
        mDownloads.add(download);
        incrementCount(download, mNoOpCount);
        if (reason.isPresent()) {
            addNoteToLog(download, mNoOpLog, reason.get());
        }
        if (reasonCode.isPresent() && mNoOpReasonCodes.get(download) == null) {
            mNoOpReasonCodes.put(download, reasonCode.get());
        }
    }

    /**
     * Reports the duration, in seconds, since the last successful sync.
     * @param durationSecs The duration, in seconds.
     */
    void reportDurationSinceLastSuccessfulSyncSecs(@Nonnull final DrmScheme drmScheme, @Nonnegative final long durationSecs) {
        // Forwarded at once. It is not collected and is not affected by clearReport().
        mUserDownloadEventReporter.reportDurationSinceLastSuccessfulSyncSecs(mSyncType, drmScheme, durationSecs);
    }

    /*
     * Visible for testing
     */
    void issueReport() {
        for (final UserDownload download : mDownloads) {
            final int failures = mFailureCount.get(download) == null ? 0 : mFailureCount.get(download);
            final int succeses = mSuccessCount.get(download) == null ? 0 : mSuccessCount.get(download);
            final int noops = mNoOpCount.get(download) == null ? 0 : mNoOpCount.get(download);
            // Downloads with any success or failure never produce a no-op event, though their
            // no-op count still appears in the message.
            if (failures > 0 || succeses > 0) {
                final String message = createDownloadReport(download);
                // A single failure outweighs any number of successes. For example, S=3 and F=1
                // produce a failure event.
                if (failures == 0) {
                    mUserDownloadEventReporter.reportDownloadSyncActionSuccess(download, mSyncType, message);
                    DLog.logf("DWNLD %s success report - asin:%s report: %s", mSyncType, download.getAsin(), message);
                } else {
                    final Optional<MetricParameter> errorCode = Optional.<MetricParameter>fromNullable(mErrorCodes.get(download));
                    mUserDownloadEventReporter.reportDownloadSyncActionFailure(download, mSyncType, message, errorCode);
                    DLog.logf("DWNLD %s failure report - asin:%s report: %s", mSyncType, download.getAsin(), message);
                }
            } else if (noops > 0) {
                // No-op events always send an absent annotation, even when no-op notes were
                // recorded.
                Optional<String> maybeAnnotation = Optional.absent();
                Optional<MetricParameter> maybeReasonCode = Optional.fromNullable(mNoOpReasonCodes.get(download));
                mUserDownloadEventReporter.reportDownloadSyncActionNoOp(download, mSyncType, maybeAnnotation, maybeReasonCode);
            }
        }
        // Clearing after reporting keeps counts from carrying into the next pass's report.
        clearReport();
    }

    /**
     * Report a failure of a sync action for a download represented by downloadReport that is not on disk.
     *   This failure does not increment any stats and only reports to PMET.
     *
     * titleId The title id of the download.
     * reason The reason why this is a failure.
     * errorCode The error code passed to PMET when reporting that the download is not on disk.
     */
    public void reportSyncActionFailureForDownloadNotOnDisk(@Nonnull final String titleId, @Nonnull final String reason,
            @Nonnull final Optional<MetricParameter> errorCode) {
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(reason, "downloadReport");
        Preconditions.checkNotNull(errorCode, "errorCode");

        // Leaves the collected state untouched, so issueReport() never includes this failure.
        mUserDownloadEventReporter.reportDownloadSyncActionFailure(titleId, mSyncType, reason, errorCode);
    }

    /*
     * For testing and sync action debugging. This is only expected to be called internally for debugging the DownloadSyncManager and SyncActions
     */
    void clearReportForDebugUseOnly() {
        clearReport();
    }

    private void incrementCount(@Nonnull final UserDownload download, @Nonnull final Map<UserDownload, Integer> countMap) {
        final Integer count = countMap.get(download);
        // For example, a missing key becomes 1 and a count of 2 becomes 3.
        countMap.put(download, count == null ? 1 : count + 1);
    }

    /**
     * @param download The download events pertain to
     * @param eventLog Map of every download that enters a certain path within the relevant event into the message.
     * @param message String containing a message to enter into the map.
     */
    private void addNoteToLog(@Nonnull final UserDownload download, @Nonnull final Map<UserDownload, String> eventLog, @Nonnull final String message) {
        final String existing = eventLog.get(download);
        // For example, notes "a" then "b" give "a | b".
        eventLog.put(download, existing == null ? message : existing + " | " + message);
    }

    @VisibleForTesting
    String createDownloadReport(@Nonnull final UserDownload download) {
        final int success = mSuccessCount.get(download) == null ? 0 : mSuccessCount.get(download);
        final int failure = mFailureCount.get(download) == null ? 0 : mFailureCount.get(download);
        final int noop = mNoOpCount.get(download) == null ? 0 : mNoOpCount.get(download);
        final int total = success + failure + noop;
        final StringBuilder reportBuilder = new StringBuilder();

        // For example, S=2, F=1 and N=0 give "T:3 F:1 S:2 N:0. ", followed by the failure notes
        // and then the success notes.
        reportBuilder.append(String.format("T:%d F:%d S:%d N:%d. ", total, failure, success, noop));

        if (failure > 0) {
            reportBuilder.append(String.format("F: %s. ", mFailureLog.get(download)));
        }
        if (success > 0) {
            reportBuilder.append(String.format("S: %s. ", mSuccessLog.get(download)));
        }
        if (noop > 0) {
            reportBuilder.append(String.format("N: %s. ", mNoOpLog.get(download)));
        }

        return reportBuilder.toString();
    }

    /**
     * Empties the download set and all eight per-download maps, so counts, notes and codes are all
     * reset together.
     */
    private void clearReport() {
        mDownloads.clear();
        mSuccessCount.clear();
        mFailureCount.clear();
        mNoOpCount.clear();
        mSuccessLog.clear();
        mFailureLog.clear();
        mNoOpLog.clear();
        mErrorCodes.clear();
        mNoOpReasonCodes.clear();
    }
}
