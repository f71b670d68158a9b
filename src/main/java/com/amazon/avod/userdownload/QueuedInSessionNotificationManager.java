package com.amazon.avod.userdownload;

import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is responsible for keeping track of the current download and the count of remaining queued downloads in a single download session.
 */
public class QueuedInSessionNotificationManager {

    private static final DownloadQueueOrderComparator DOWNLOAD_COMPARATOR = new DownloadQueueOrderComparator();
    private static final ImmutableSet<UserDownloadState> PAUSED_STATES =
            ImmutableSet.of(UserDownloadState.PAUSED, UserDownloadState.WAITING);
    private static final ImmutableSet<UserDownloadState> REMAINING_STATES =
            ImmutableSet.of(UserDownloadState.QUEUED, UserDownloadState.PAUSED, UserDownloadState.WAITING);
    /**
     * ASINs whose download requests are still being processed.
     */
    private final Set<String> mQueueing = new HashSet<>();
    /**
     * Holds the QUEUED, PAUSED and WAITING downloads plus the DOWNLOADING one. update() clears and
     * rebuilds it on every call.
     */
    private final ArrayList<UserDownload> mQueuedInSession = new ArrayList<>();
    /**
     * Cancel marks survive update() and change only through addCancel and removeCancel.
     */
    private final Set<String> mToBeCanceled = new HashSet<>();
    /**
     * mQueueing is guarded by mQueueingLock and everything else by mUpdateLock. No method holds
     * both.
     */
    private final Object mQueueingLock = new Object();
    private final Object mUpdateLock = new Object();
    private Optional<UserDownload> mCurrentDownload = Optional.absent();
    private boolean mIsPaused = false;
    private boolean mHasQueued = false;
    private final AndroidIdentity mIdentity;
    private final UserDownloadManager mUserDownloadManager;

    QueuedInSessionNotificationManager(@Nonnull final AndroidIdentity identity,
                                       @Nonnull final UserDownloadManager userDownloadManager) {
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "userDownloadManager");
    }

    @Nonnull
    public static QueuedInSessionNotificationManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Nonnegative
    public int getQueuedCount() {
        synchronized (mUpdateLock) {
            // The current download is in the list too, hence minus one. For example, one
            // DOWNLOADING and two QUEUED give 3 entries and a count of 2; an empty list stays 0.
            return mQueuedInSession.size() > 0 ? (mQueuedInSession.size() - 1) : 0;
        }
    }

    /**
     * Updates the manager with information from downloadManager. Updates the current download,
     * the state of the queue, and the list of downloads in the session.
     */
    public void update() {
        // Blocks until both dependencies are initialized, ignoring interrupts.
        mIdentity.waitOnInitializationUninterruptibly();
        mUserDownloadManager.waitOnInitializationUninterruptibly();

        // The lookup runs before taking mUpdateLock, so the waits and the fetch do not hold the
        // lock.
        final UserDownloadFilter filter =
                UserDownloadFilter.newAccessBasedFilter(mIdentity.getHouseholdInfo().getCurrentUser());
        final ImmutableSet<UserDownload> downloads = mUserDownloadManager.getDownloads(filter);

        synchronized (mUpdateLock) {
            // Previous state is discarded. If several downloads are DOWNLOADING, all are added and
            // the last one iterated becomes current.
            mCurrentDownload = Optional.absent();
            mIsPaused = false;
            mQueuedInSession.clear();

            for (final UserDownload download : downloads) {
                // Keep track of the new downloads that are remaining.
                if (isRemaining(download.getState())) {
                    // mIsPaused becomes true if any remaining download is PAUSED or WAITING.
                    if (isPaused(download.getState())) {
                        mIsPaused = true;
                    }
                    mQueuedInSession.add(download);
                }

                // Reset our "current download" pointer, if applicable, and add it to the session.
                if (download.getState() == UserDownloadState.DOWNLOADING) {
                    mCurrentDownload = Optional.of(download);
                    mQueuedInSession.add(download);
                }
            }

            // Entries marked for cancel, including the current download, are not counted. For
            // example, 3 entries with 1 marked gives 2, so mHasQueued is true.
            int numInQueue = mQueuedInSession.size();
            for (final UserDownload download : mQueuedInSession) {
                if (mToBeCanceled.contains(download.getAsin())) {
                    numInQueue--;
                }
            }

            mHasQueued = numInQueue > 0;
        }
    }

    /**
     * Gets the current download being processed or absent if none.
     */
    @Nonnull
    public Optional<UserDownload> getCurrentDownload() {
        synchronized (mUpdateLock) {
            // When paused, absent or marked for cancel, the current download is replaced by the
            // first unmarked one in display order. The replacement is stored and kept until the
            // next update().
            if (mIsPaused || !mCurrentDownload.isPresent() || mToBeCanceled.contains(mCurrentDownload.get().getAsin())) {
                mCurrentDownload = getNextDownloadInQueue();
            }

            return mCurrentDownload;
        }
    }

    /**
     * Add the ASIN of the download to be cancelled to the list.
     */
    public void addCancel(@Nonnull final String asin) {
        synchronized (mUpdateLock) {
            mToBeCanceled.add(Preconditions.checkNotNull(asin));
        }
    }

    /**
     * Removes the ASIN of the download, if found, from the list of downloads to be cancelled.
     */
    public void removeCancel(@Nonnull final String asin) {
        synchronized (mUpdateLock) {
            mToBeCanceled.remove(Preconditions.checkNotNull(asin));
        }
    }

    /**
     * Determines if the provided ASIN is to be cancelled.
     */
    public boolean isToBeCanceled(final String asin) {
        synchronized (mUpdateLock) {
            return mToBeCanceled.contains(asin);
        }
    }

    /**
     * Return true if the given download is in the queued session or is to be cancelled.
     */
    public boolean isInQueuedSession(final UserDownload download) {
        synchronized (mUpdateLock) {
            // isToBeCanceled takes mUpdateLock again, which is allowed because Java monitors are
            // reentrant. A marked ASIN counts even after its download has left the list.
            return mQueuedInSession.contains(download) || isToBeCanceled(download.getAsin());
        }
    }

    /**
     * Return true if there are any downloads in the queue that are not being cancelled.
     */
    public boolean hasQueued() {
        synchronized (mUpdateLock) {
            return mHasQueued;
        }
    }

    /**
     * Adds the provided asin to the list of asins being processed.
     *
     * @param asin The ASIN provided to the manager.
     */
    public void addQueueing(@Nonnull final String asin) {
        synchronized (mQueueingLock) {
            mQueueing.add(Preconditions.checkNotNull(asin));
        }
    }

    /**
     * Removes the provided asin from the list of asins being processed. Removes it if present.
     *
     * @param asin The ASIN provided to the manager.
     */
    public void removeQueueing(@Nonnull final String asin) {
        synchronized (mQueueingLock) {
            mQueueing.remove(Preconditions.checkNotNull(asin));
        }
    }

    /**
     * Checks if the provided asin is in the list of asins being processed.
     *
     * @param asin The ASIN provided to the manager.
     */
    public boolean isQueueing(final String asin) {
        synchronized (mQueueingLock) {
            return mQueueing.contains(asin);
        }
    }

    /**
     * Gets a list of all downloads that were in queued in the session
     *
     * @return Queued download list sorted in the UX display order
     */
    public ImmutableList<UserDownload> getQueueInSession() {
        synchronized (mUpdateLock) {
            // Returns a sorted copy; mQueuedInSession itself stays in iteration order.
            return DOWNLOAD_COMPARATOR.immutableSortedCopy(mQueuedInSession);
        }
    }

    /**
     * Determines whether a state is a 'remaining' state, that is, one of
     * {@link UserDownloadState#QUEUED}, {@link UserDownloadState#PAUSED} or {@link UserDownloadState#WAITING}.
     */
    private static boolean isRemaining(@Nullable final UserDownloadState state) {
        return REMAINING_STATES.contains(state);
    }

    /**
     * Determines whether a state is a 'paused' state, that is, the state is  either
     * {@link UserDownloadState#PAUSED} or {@link UserDownloadState#WAITING}.
     */
    private static boolean isPaused(@Nullable final UserDownloadState state) {
        return PAUSED_STATES.contains(state);
    }

    /**
     * Return the first download in the queue not being cancelled.
     */
    @Nonnull
    private Optional<UserDownload> getNextDownloadInQueue() {
        // Called with mUpdateLock held; getQueueInSession re-enters the same lock.
        for (final UserDownload download : getQueueInSession()) {
            if (!mToBeCanceled.contains(download.getAsin())) {
                return Optional.of(download);
            }
        }
        return Optional.absent();
    }

    private static class SingletonHolder {
        private static final QueuedInSessionNotificationManager INSTANCE = new QueuedInSessionNotificationManager();
    }

    /**
     * Resolves the shared identity and download manager when the holder first initializes.
     */
    private QueuedInSessionNotificationManager() {
        this(MediaSystemSharedDependencies.getInstance().getIdentity(), UserDownloadManager.getInstance());
    }
}
