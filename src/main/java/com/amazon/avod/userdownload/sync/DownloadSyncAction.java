package com.amazon.avod.userdownload.sync;

import android.content.SharedPreferences;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base for per-download sync actions. Each subclass stores its next allowed sync time, in epoch
 * milliseconds, under its own SharedPreferences key. The stored value is only ever moved earlier
 * while it is still in the future.
 */
public abstract class DownloadSyncAction {

    protected static final ImmutableSet<UserDownloadState> TERMINAL_DOWNLOAD_STATES =
            ImmutableSet.of(
                    UserDownloadState.DOWNLOADED,
                    UserDownloadState.ERROR);

    protected static final ImmutableSet<UserDownloadState> ACTIVE_DOWNLOAD_STATES =
            ImmutableSet.of(
                    UserDownloadState.QUEUED,
                    UserDownloadState.DOWNLOADING,
                    UserDownloadState.PAUSED,
                    UserDownloadState.WAITING);

    protected static final ImmutableSet<UserDownloadState> DEFAULT_APPLICABLE_DOWNLOAD_STATES = TERMINAL_DOWNLOAD_STATES;

    /**
     * Six states: QUEUED, DOWNLOADING, PAUSED, WAITING, DOWNLOADED and ERROR.
     */
    protected static final ImmutableSet<UserDownloadState> COMPLETE_APPLICABLE_DOWNLOAD_STATES =
            ImmutableSet.copyOf(Sets.union(ACTIVE_DOWNLOAD_STATES, DEFAULT_APPLICABLE_DOWNLOAD_STATES));

    private final String mSyncTimeKey;

    private final DownloadSyncReporter mDownloadSyncReporter;
    private final SharedPreferences mSharedPreferences;
    /**
     * Not final because updateSyncTTL can change it. That only affects the next updateSyncTime,
     * not the time already stored.
     */
    private long mSyncTTL;


    DownloadSyncAction(final @Nonnull String syncTimeKey, final @Nonnull DownloadSyncReporter syncReporter,
                       final @Nonnull SharedPreferences sharedPreferences, final @Nonnegative long syncTTL) {
        mSyncTimeKey = Preconditions.checkNotNull(syncTimeKey, "SyncTimeKey");
        mDownloadSyncReporter = Preconditions.checkNotNull(syncReporter, "DownloadSyncReporter");
        mSharedPreferences = Preconditions.checkNotNull(sharedPreferences, "SharedPreferences");
        mSyncTTL = Preconditions2.checkNonNegative(syncTTL, "syncTTL");
    }

    /**
     * Should an attempt be made to sync the download
     * @return true if a sync attempt should be made
     */
    public boolean shouldAttemptSync() {
        // A missing key reads as the current time, so an action that has never stored a time is
        // due right away.
        return System.currentTimeMillis() >= getNextSyncTime();
    }

    /**
     * {@link com.amazon.avod.userdownload.UserDownload}s that match these states
     * are applicable for this sync action.
     * Default behavior is terminal download database entries.
     * @return the states of {@link com.amazon.avod.userdownload.UserDownload}s that can be synced with this action
     */
    public ImmutableSet<UserDownloadState> getApplicableDownloadStates() {
        return DEFAULT_APPLICABLE_DOWNLOAD_STATES;
    }

    /**Perform the impacted action on the {@link com.amazon.avod.userdownload.UserDownload}.*/
    abstract void performSyncAction(@Nullable UserDownload download);

    /**
     * check to see if this action applies to this {@link com.amazon.avod.userdownload.UserDownload}
     * if so, then perform the sync action
     */
    public void performSyncActionIfNeeded(final @Nonnull UserDownload download) {
        Preconditions.checkNotNull(download, "download");

        // Downloads in other states are skipped silently, with no report.
        if(getApplicableDownloadStates().contains(download.getState())) {
            performSyncAction(download);
        }
    }

    /**
     * Perform end of check for license processing
     * For now only logging and updating TTL.
     */
    public void onSyncCompleted() {
        // Reports are flushed before the next sync time is stored.
        mDownloadSyncReporter.issueReport();
        updateSyncTime();
    }

    /**
     * Update the TTL at which the next check for the sync action needs to be initiated
     */
    public void updateSyncTTL(final @Nonnegative long newSyncTTL) {
        mSyncTTL = Preconditions2.checkNonNegative(newSyncTTL, "newSyncTTL");
    }

    /**
    * Set the next check for the sync action based on the provided TTL.
    */
    void updateSyncTime() {
        // Example: a TTL of 3_600_000 ms at now = 1_000 gives 3_601_000. It is stored only if it
        // is earlier than a stored time that is still in the future.
        setSyncByTime(mSyncTTL + System.currentTimeMillis());
    }

    /**
    * Set next check for sync action based on a fixed time.
    * Only set the time if it is in the future and not in between
    * the previous sync time and now.
    * Also, only set the new time if it's earlier than the current sync time.
    */
    void setSyncByTime(final long newSyncTTL) {
        final long now = System.currentTimeMillis();
        final long currentSyncTTL = getNextSyncTime();

        Preconditions2.checkArgumentWeakly(newSyncTTL > now, "Provided sync time is in the past");

        // A stored time that has already passed is ignored, and the new time is taken on its own.
        final long earliestTTR = currentSyncTTL > now ? Math.min(newSyncTTL, currentSyncTTL) : newSyncTTL;

        // Example with now = 5_000. Stored 10_000, new 8_000: 8_000 is written. Stored 10_000, new
        // 12_000: the minimum equals the stored time, so nothing is written. Stored 3_000, new
        // 8_000: 8_000 is written. A new time at or before now is never written.
        if (earliestTTR > now && earliestTTR != currentSyncTTL) {
            // apply() updates the in-memory value at once and writes to disk asynchronously.
            mSharedPreferences
                .edit()
                .putLong(mSyncTimeKey, newSyncTTL)
                .apply();
        }
    }

    /** Helper to report success from the current action */
    void addSuccessReport(UserDownload download, String message) {
        mDownloadSyncReporter.addSuccess(download, message);
    }

    /** Helper to report failure from the current action */
    void addFailureReport(UserDownload download, String message) {
        mDownloadSyncReporter.addFailure(download, message);
    }

    /** Helper to report failure from the current action with a failure code */
    void addFailureReport(UserDownload download, String message, MetricParameter param) {
        mDownloadSyncReporter.addFailureWithErrorCode(download, message, Optional.of(param));
    }

    /** Helper to report failure from the current action */
    void addDetailedFailureReport(UserDownload download, String message, String exceptionMessage) {
        mDownloadSyncReporter.addDetailedFailure(download, message, exceptionMessage);
    }

    /** Helper to report noop from the current action */
    void addNoOpReport(final UserDownload download, Optional<String> message, Optional<MetricParameter> metricParameter) {
        mDownloadSyncReporter.addNoOp(download, message, metricParameter);
    }

    private long getNextSyncTime() {
        // Defaults to now, so an absent key never delays a sync.
        return mSharedPreferences.getLong(mSyncTimeKey, System.currentTimeMillis());
    }

    /**
     * Tally the duration since last successful check for new license
     * @param drmScheme The drm scheme used to watch the title
     * @param durationSinceLastSuccessfulLicenseCheckSecs The duration since last successful license check
     */
    void reportDurationSinceLastSuccessfulSyncSecs(
            final @Nonnull DrmScheme drmScheme,
            final @Nonnegative long durationSinceLastSuccessfulLicenseCheckSecs) {
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        // A negative duration fails here before anything is reported.
        Preconditions2.checkNonNegative(durationSinceLastSuccessfulLicenseCheckSecs, "durationSecs");
        mDownloadSyncReporter.reportDurationSinceLastSuccessfulSyncSecs(
                drmScheme, durationSinceLastSuccessfulLicenseCheckSecs);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
