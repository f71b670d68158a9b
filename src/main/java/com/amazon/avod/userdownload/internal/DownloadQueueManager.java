package com.amazon.avod.userdownload.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.download.DownloadQueue;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Manage the download queue and make state calculations to determine when downloads should run.
 */
public class DownloadQueueManager implements DownloadQueue {

    private static final int START_POSITION = 0;
    /**
     * Downloads owned by this package count as unsolicited. Every other download counts as user
     * requested and holds unsolicited ones back in applyDownloadRules.
     */
    private static final UserDownloadFilter IS_UNSOLICITED = UserDownloadFilter.newOwningAppFilter("com.amazon.readynowcore");
    private static final UserDownloadFilter IS_USER_REQUESTED = UserDownloadFilter.not(IS_UNSOLICITED);

    /**
     * Every public query calls checkInitialized on this latch, so initialize must have completed
     * first.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    private final DownloadQueueFactory.UserDownloadQueue mDownloadQueue;
    private final DownloadQueueFactory.UserDownloadQueue mDeletionQueue;

    private final UserDownloadPersistence mUserDownloadPersistence;

    private final NetworkConnectionManager mNetworkConnectionManager;
    private final DownloadQueueConfig mDownloadQueueConfig;
    private final DownloadSharing mDownloadSharing;
    private final AndroidIdentity mIdentity;
    private final DownloadEnabledStatus mDownloadEnabledStatus;
    private final PauseTokenVendor mPauseTokenVendor;

    private Context mContext;
    private AlarmManager mAlarmManager;

    DownloadQueueManager(@Nonnull final UserDownloadPersistence userDownloadPersistence,
                         @Nonnull final DownloadQueueConfig downloadQueueConfig,
                         @Nonnull final NetworkConnectionManager networkConnectionManager,
                         @Nonnull final DownloadSharing downloadSharing,
                         @Nonnull final AndroidIdentity identity,
                         @Nonnull final DownloadEnabledStatus downloadEnabledStatus,
                         @Nonnull final PauseTokenVendor pauseTokenVendor,
                         @Nonnull final DownloadQueueFactory downloadQueueFactory) {
        mUserDownloadPersistence = Preconditions.checkNotNull(userDownloadPersistence, "downloadPersistence");
        mDownloadQueueConfig = Preconditions.checkNotNull(downloadQueueConfig, "downloadQueueConfig");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mDownloadSharing = Preconditions.checkNotNull(downloadSharing, "downloadSharing");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mDownloadEnabledStatus = Preconditions.checkNotNull(downloadEnabledStatus, "downloadEnabledStatus");
        mPauseTokenVendor = Preconditions.checkNotNull(pauseTokenVendor, "pauseTokenVendor");

        mDeletionQueue = downloadQueueFactory.newDeletionQueue();
        mDownloadQueue = downloadQueueFactory.newDownloadQueue();
    }

    public DownloadQueueManager(@Nonnull final UserDownloadPersistence userDownloadPersistence,
                         @Nonnull final DownloadQueueConfig downloadQueueConfig,
                         @Nonnull final NetworkConnectionManager networkConnectionManager,
                         @Nonnull final DownloadSharing downloadSharing,
                         @Nonnull final AndroidIdentity identity,
                         @Nonnull final DownloadEnabledStatus downloadEnabledStatus,
                         @Nonnull final PauseTokenVendor pauseTokenVendor) {
        this(userDownloadPersistence, downloadQueueConfig, networkConnectionManager,
                downloadSharing, identity, downloadEnabledStatus, pauseTokenVendor,
                new DownloadQueueFactory(userDownloadPersistence, downloadSharing, identity));
    }

    /**
     * This method must be called before any other methods are invoked.
     */
    public void initialize(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        // The latch completes only after the context and alarm service are set, because
        // scheduleRetryIfNecessary uses both. The application context is kept rather than the
        // passed one.
        mInitializationLatch.start(30L, TimeUnit.SECONDS);
        mContext = context.getApplicationContext();
        mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        mInitializationLatch.complete();
    }

    /**
     * Retrieve the next job to download.
     *
     * @return the next job to download.  May be absent if no such job exists.
     * @throws IllegalStateException if the this component hasn't been initialized yet
     */
    @Override
    @Nonnull
    public Optional<UserDownloadJob> getNextDownload() {
        mInitializationLatch.checkInitialized();

        final Optional<User> user = mIdentity.getHouseholdInfo().getCurrentUser();
        final ImmutableList<UserDownload> downloadQueue = mDownloadQueue.getQueueSnapshot(user);

        // The running download is found first so that an errored retry met earlier in the queue
        // does not displace it. Any other actionable entry found earlier still replaces it.
        Optional<UserDownloadJob> nextJob = getRunningJob(downloadQueue);
        // Entries are tried in snapshot order, and the first that passes the rules ends the
        // search. Later entries are not considered in this call.
        for (final UserDownload download : downloadQueue) {
            final Optional<UserDownloadJob> job = applyDownloadRules(download, downloadQueue);
            if (job.isPresent()) {
                // Retrying errored download should not take precedence over actively running job
                if (!nextJob.isPresent() || job.get().getDownload().getState() != UserDownloadState.ERROR) {
                  nextJob = job;
                }
                DLog.logf("DWNLD Processed download queue with %d pending jobs; selected %s as next job", downloadQueue.size(), nextJob.orNull());
                return nextJob;
            }
        }

        DLog.logf("DWNLD Processed download queue with %d pending jobs; no actionable job found.", downloadQueue.size());
        return Optional.absent();
    }

    /**
     * Only the first DOWNLOADING entry is checked. If it fails the rules, absent is returned
     * without looking at later ones.
     */
    private Optional<UserDownloadJob> getRunningJob(@Nonnull final ImmutableList<UserDownload> downloadQueue) {
        for (final UserDownload download : downloadQueue) {
            if (download.getState() == UserDownloadState.DOWNLOADING) {
                return applyDownloadRules(download, downloadQueue);
            }
        }

        return Optional.absent();
    }

    @Nonnull
    UserDownload promoteDownloadToFrontOfQueue(@Nonnull final UserDownload downloadToPromote,
                                               @Nonnull final ImmutableList<UserDownload> downloadQueue) {
        Preconditions.checkNotNull(downloadToPromote, "downloadToPromote");
        Preconditions.checkNotNull(downloadQueue, "downloadQueue");

        // Starting at START_POSITION keeps the result at or below zero. Positions 3 and 5 give 0,
        // positions -2 and 1 give -3, and an empty queue gives 0.
        int minQueuePosition = START_POSITION;

        for (final UserDownload entry : downloadQueue) {
            minQueuePosition = Math.min(minQueuePosition, entry.getQueuePosition() - 1);
        }

        final UserDownload promotedDownload =
                UserDownload.newBuilder(downloadToPromote)
                        .setQueuePosition(minQueuePosition)
                        .build();

        // The new position takes effect through this persisted update. Callers should use the
        // returned download.
        mUserDownloadPersistence.update(promotedDownload);

        return promotedDownload;
    }

    /**
     * @return the next job to delete.  May be absent if no such job exists.
     * @throws IllegalStateException if the this component hasn't been initialized yet
     */
    @Override
    @Nonnull
    public Optional<UserDownloadJob> getNextDeletion() {
        mInitializationLatch.checkInitialized();

        final Optional<User> user = mIdentity.getHouseholdInfo().getCurrentUser();
        // Unlike downloads, which stop for any vended pause token, deletions stop only for a
        // playback-start token. Only the head of the queue is offered. If toJob rejects it, absent
        // is returned and later entries wait.
        final ImmutableList<UserDownload> deletionQueue = mDeletionQueue.getQueueSnapshot(user);

        // Do not allow deletion while a playback-start pause token is vended
        if (deletionQueue.isEmpty()
                || mPauseTokenVendor.getVendedTokenCauses().contains(PauseCause.PLAYBACK_STARTED_PAUSE)) {
            return Optional.absent();
        }

        // If there is an explicit deletion pending, perform only that deletion
        return toJob(deletionQueue.iterator().next());
    }

    @Nonnull
    public ImmutableList<UserDownload> getDownloadQueueSnapshot(@Nonnull final Optional<User> user) {
        mInitializationLatch.checkInitialized();
        return mDownloadQueue.getQueueSnapshot(user);
    }

    @Nonnull
    public ImmutableList<UserDownload> getDeletionQueueSnapshot(@Nonnull final String userHouseHoldId) {
        mInitializationLatch.checkInitialized();
        return mDeletionQueue.getQueueSnapshot(userHouseHoldId);
    }

    /**
     * Determines whether the provided job is one that should still be downloading/deleting.  This means
     * making sure:
     * - the download is in the queue
     * - the user's current state corresponds to the passed in job
     *
     * @param job A previously provided job.  Generally you would expect that the job was
     *            at some point in the past returned by {@link #getNextDeletion}.
     * @return true if this job is still in the valid to be completing
     */
    public boolean isJobInQueue(@Nonnull final UserDownloadJob job) {
        mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(job, "job");

        // Only DELETE_IMMEDIATELY and QUEUED jobs belong to a queue. Any other state is reported
        // as not queued.
        if (job.getDownloadableState() == Downloadable.DownloadableState.DELETE_IMMEDIATELY) {
            return isJobInQueue(job, mDeletionQueue);
        } else if (job.getDownloadableState() == Downloadable.DownloadableState.QUEUED) {
            return isJobInQueue(job, mDownloadQueue);
        }
        return false;
    }

    /**
     * Determines whether the provided job is in the given queue.
     *
     * @param job A previously provided job.  Generally you would expect that the job was
     *            at some point in the past returned by {@link #getNextDeletion}.
     * @return true if this job is still in the valid to be completing
     */
    private boolean isJobInQueue(@Nonnull final UserDownloadJob job, @Nonnull final DownloadQueueFactory.UserDownloadQueue queue) {
        mInitializationLatch.checkInitialized();

        // The job is checked against the currently persisted record, not the copy it carries. A
        // download deleted or removed from the queue since the job was made reads as not in queue.
        final Optional<UserDownload> userDownloadOptional =
                mUserDownloadPersistence.getPersistedDownload(job.getDownload());

        if (!userDownloadOptional.isPresent()) {
            return false;
        }

        final UserDownload firstInQueue = userDownloadOptional.get();
        final Optional<User> user = mIdentity.getHouseholdInfo().getCurrentUser();
        final boolean isUserDownloadInQueue = queue.isInQueue(user, firstInQueue);

        if (!isUserDownloadInQueue) {
            return false;
        }

        // This passes only if a job rebuilt from the current record is equivalent to the given
        // one. A record that now maps to no job fails.
        final Optional<UserDownloadJob> firstInQueueJob = toJob(firstInQueue);
        return firstInQueueJob.isPresent() && firstInQueueJob.get().isEquivalent(job);
    }



    @Nonnull
    private Optional<UserDownloadJob> toJob(@Nonnull final UserDownload userDownload) {
        // A MEDIA_EJECTED download still on a detached SD card yields no job. It is then neither
        // downloaded nor deleted while isDownloadOnDetachedSDCard holds.
        if (userDownload.getErrorCode().orNull() == StandardErrorCode.MEDIA_EJECTED &&
                mDownloadSharing.isDownloadOnDetachedSDCard(userDownload)) {
            return Optional.absent();
        }

        // The owner must be a registered household user. Downloads of unregistered owners yield no
        // job.
        final Optional<User> user = mIdentity.getHouseholdInfo().getRegisteredUser(userDownload.getOwnerId());

        if (!user.isPresent()) {
            return Optional.absent();
        }

        final Optional<Downloadable.DownloadableState> downloadState = toJobState(userDownload.getState());

        if (downloadState.isPresent()) {
            return Optional.of(new UserDownloadJob(userDownload, downloadState.get(), user.get()));
        }

        return Optional.absent();
    }

    @Nonnull
    private Optional<Downloadable.DownloadableState> toJobState(@Nonnull final UserDownloadState state) {
        // DOWNLOAD_STATES is tested first, so a state in both sets maps to QUEUED. A state in
        // neither yields no job.
        if (DownloadQueueFactory.DOWNLOAD_STATES.contains(state)) {
            return Optional.of(Downloadable.DownloadableState.QUEUED);
        } else if (DownloadQueueFactory.DELETE_STATES.contains(state)) {
            return Optional.of(Downloadable.DownloadableState.DELETE_IMMEDIATELY);
        }

        return Optional.absent();
    }

    private Optional<UserDownloadJob> applyDownloadRules(@Nonnull final UserDownload userDownload, @Nonnull final ImmutableList<UserDownload> downloadQueue) {
        // Checks run in this order, and the first failure returns absent. Paused and waiting
        // downloads are never selected here.
        if (userDownload.getState() == UserDownloadState.PAUSED || userDownload.getState() == UserDownloadState.WAITING) {
            return Optional.absent();
        }

        if (!mDownloadEnabledStatus.isDownloadEnabled(userDownload.getOwningAppPackageName())) {
            return Optional.absent();
        }

        // Any vended pause token, whatever its cause, stops every download.
        if (mPauseTokenVendor.hasAnyVendedTokens()) {
            return Optional.absent();
        }

        // we should wait if the download isn't solicited AND there are user requested items.
        if (IS_UNSOLICITED.apply(userDownload)) {
            // The filter covers the whole snapshot, so a user-requested entry in any state, even
            // paused, holds back unsolicited downloads.
            if (Iterables.filter(downloadQueue, IS_USER_REQUESTED).iterator().hasNext()) {
                return Optional.absent();
            }

        }

        if (userDownload.getState() == UserDownloadState.ERROR) {
            // canRetryErroredDownload may schedule a wake-up alarm as a side effect even when it
            // returns false.
            if (!canRetryErroredDownload(userDownload)) {
                return Optional.absent();
            }
        }

        return toJob(userDownload);
    }

    /**
     * Decides if a new attempt to download an errored download should be made.
     * <p>
     * A new attempt should be made only if all the following conditions are met:
     * <ul>
     *   <li>errored download doesn't have the error code which is in the black list
     *   <li>current signal strength is above the limit
     *   <li>last update was before a threshold
     * </ul>
     *
     * @param userDownload UserDownload object
     * @return true if the download should be retried, false otherwise
     */
    private boolean canRetryErroredDownload(@Nonnull final UserDownload userDownload) {
        final Optional<MediaErrorCode> errorCode = userDownload.getErrorCode();
        // An absent error code falls through to the final false, so such a download is never
        // retried.
        Preconditions2.checkStateWeakly(errorCode.isPresent(),
                "DWNLD Not retrying errored download %s, since the error code is null", userDownload);

        // A MEDIA_EJECTED download on a detached card is not retried. toJob would reject it in any
        // case.
        if (errorCode.isPresent() &&
                !(errorCode.get() == StandardErrorCode.MEDIA_EJECTED &&
                        mDownloadSharing.isDownloadOnDetachedSDCard(userDownload))) {

            final Set<String> blackList = mDownloadQueueConfig.getRetryErroredDownloadErrorCodeBlacklist();

            // The blacklist is matched by error code name, not by the code object.
            if (blackList.contains(errorCode.get().getName())) {
                DLog.logf("DWNLD Not retrying errored download %s, "
                        + "since the error code %s is blacklisted, blacklist: %s ",
                        userDownload,
                        errorCode.get().getName(),
                        blackList);
                return false;
            }

            return scheduleRetryIfNecessary(userDownload, errorCode.get());
        }

        return false;
    }

    /**
     * A function which decides if download should be scheduled for retry.
     * It also handles scheduling back-off according to rules configured in {@link DownloadQueueConfig}.
     *
     * @param userDownload A valid {@link UserDownload} object.
     * @param errorCode The current error code associated with {@link UserDownload}. Supplied primarily for logging.
     * @return true if the download should be retried, false if not.
     */
    boolean scheduleRetryIfNecessary(@Nonnull final UserDownload userDownload, @Nonnull final MediaErrorCode errorCode) {
        // A missing last retry time counts as 0, so the elapsed time is huge and the wait counts
        // as passed. A missing attempt count counts as 1.
        final long lastUpdate = userDownload.getLastRetryTimeMs().or(0L);
        final long currentTime = System.currentTimeMillis();
        final long timeSinceLastUpdate = currentTime - lastUpdate;
        final int maxRetryAttempts = mDownloadQueueConfig.getErroredDownloadMaxRetryAttempts();
        final int currentRetryAttempt = userDownload.getRetryAttempt().or(1);
        final long currentRetryDurationMs = mDownloadQueueConfig.getRetryDurationMsForRetryAttempt(currentRetryAttempt);
        // Elapsed time exactly equal to the duration counts as passed. Example: a 60000 ms
        // duration with 20000 ms elapsed has not passed, so the alarm below fires at now + 40000.
        final boolean passedSinceWhenRetrying = currentRetryDurationMs <= timeSinceLastUpdate;
        // if we exceed the max retry count, do not ever retry again.
        final boolean exceededMaxRetryCount = currentRetryAttempt > maxRetryAttempts;

        // wake the device via alarm once the retry duration has passed
        final boolean setAlarm = !passedSinceWhenRetrying && !exceededMaxRetryCount;

        // proceed with the retry.
        final boolean retryNow = passedSinceWhenRetrying && !exceededMaxRetryCount;

        // checks signal strength
        final int currentSignalStrength = mNetworkConnectionManager.getSignalStrength();
        final int requiredSignalStrength = mDownloadQueueConfig.getRetryErroredDownloadRequiredSignalStrength();
        // Signal strength gates only an immediate retry. The alarm is set regardless of it.
        final boolean passedSignalStrength = currentSignalStrength >= requiredSignalStrength;

        // Once the attempt exceeds the configured maximum, neither of the first two branches
        // applies. No alarm is set and false is returned on every later call.
        if (setAlarm) {
            // This relies on initialize having set mContext and mAlarmManager. This method does
            // not check the latch itself.
            final PendingIntent wakeupIntent = mDownloadQueueConfig.getPendingIntentForWakeupAlarm(mContext);

            // ensure we unschedule anything that may already exist
            mAlarmManager.cancel(wakeupIntent);
            // RTC_WAKEUP uses wall-clock time, matching currentTimeMillis, so a change to the
            // device clock shifts when the alarm fires.
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, currentTime + (currentRetryDurationMs - timeSinceLastUpdate), wakeupIntent);

            DLog.logf("DWNLD Scheduling retry for errored download %s, error code %s, "
                    + "base retry time: %s, elapsed retry time: %s, current retry attempt: %s, "
                    + "required signal strength: %s, signal strength: %s",
                    userDownload,
                    errorCode.getName(),
                    mDownloadQueueConfig.getBaseRetryDuration(),
                    timeSinceLastUpdate,
                    currentRetryAttempt,
                    requiredSignalStrength,
                    currentSignalStrength);

            return false;
        } else if (retryNow && passedSignalStrength) {
            DLog.logf("DWNLD Retrying errored download %s, errorCode %s after %s with signal strength %s",
                    userDownload,
                    errorCode,
                    timeSinceLastUpdate,
                    currentSignalStrength);

            return true;
        } else {
            DLog.logf("DWNLD Not retrying errored download %s, "
                    + "error code %s, "
                    + "base retry time: %s, "
                    + "elapsed retry time: %s, "
                    + "current retry attempt: %s, "
                    + "required signal strength: %s, "
                    + "signal strength: %s",
                    userDownload,
                    errorCode.getName(),
                    mDownloadQueueConfig.getBaseRetryDuration(),
                    timeSinceLastUpdate,
                    currentRetryAttempt,
                    requiredSignalStrength,
                    currentSignalStrength);
            return false;
        }
    }
}
