package com.amazon.avod.userdownload.internal;

import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Booleans;
import com.google.common.primitives.Ints;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Creator of {@link UserDownloadQueue} queue views.
 */
class DownloadQueueFactory {
    /**
     * States that make a download part of the download queue. ERROR is included, so errored
     * downloads stay in the queue view instead of dropping out.
     */
    public static final ImmutableSet<UserDownloadState> DOWNLOAD_STATES =
            ImmutableSet.of(UserDownloadState.QUEUED,
            UserDownloadState.PAUSED,
            UserDownloadState.WAITING,
            UserDownloadState.DOWNLOADING,
            UserDownloadState.ERROR);

    /**
     * States that make a download part of the deletion queue. No state appears in both sets, so a
     * download is never in both queues at once.
     */
    public static final ImmutableSet<UserDownloadState> DELETE_STATES =
            ImmutableSet.of(UserDownloadState.DELETING, UserDownloadState.DELETE_REQUESTED);


    private static final UserDownloadFilter DOWNLOAD_STATE_FILTER =
            UserDownloadFilter.newMatchingStateFilter(DOWNLOAD_STATES);

    private static final UserDownloadFilter DELETE_STATE_FILTER =
            UserDownloadFilter.newMatchingStateFilter(DELETE_STATES);

    /**
     * Excludes downloads waiting on license repair, meaning those with no valid license but with
     * the prerequisites to refresh one. A download lacking both a valid license and the
     * prerequisites still passes.
     */
    private static final UserDownloadFilter LICENSE_FILTER =
            UserDownloadFilter.not(new LicenseRepairPendingFilter());

    private static final Ordering<UserDownload> QUEUE_POSITION_COMPARATOR =
            new QueuePositionComparator();

    private static final Ordering<UserDownload> IS_USER_REQUESTED_COMPARATOR =
            new IsUserRequestedComparator();

    private final UserDownloadPersistence mDownloadPersistence;
    private final DownloadSharing mDownloadSharing;
    private final AndroidIdentity mIdentity;

    DownloadQueueFactory(@Nonnull final UserDownloadPersistence downloadPersistence,
                         @Nonnull final DownloadSharing downloadSharing,
                         @Nonnull final AndroidIdentity identity) {
        mDownloadPersistence = Preconditions.checkNotNull(downloadPersistence, "downloadPersistence");
        mDownloadSharing = Preconditions.checkNotNull(downloadSharing, "downloadSharing");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
    }

    /**
     * Returns an instance of {@link UserDownloadQueue} for retrieving a queue view for download activity.
     */
    @Nonnull
    public UserDownloadQueue newDownloadQueue() {
        // UserDownloadQueue is a non-static inner class because it reads this factory's
        // persistence and identity. Each call returns a fresh view that filters on demand.
        return new UserDownloadQueue() {
            @Override
            @Nonnull
            UserDownloadFilter getQueueFilter(@Nonnull final User user) {
                return UserDownloadFilter.and(DOWNLOAD_STATE_FILTER, LICENSE_FILTER, new AccessibleToUserFilter(user));
            }

            @Override
            @Nonnull
            Ordering<UserDownload> getQueueComparator(@Nonnull final User user) {
                // The compound order is applied left to right. Non-ReadyNow downloads come first,
                // then those owned by the user, then ascending queue position. For example, a
                // user-requested download at position 5 sorts before a ReadyNow download at
                // position 1.
                return Ordering.compound(ImmutableList.of(DownloadQueueFactory.IS_USER_REQUESTED_COMPARATOR,
                        new OwningUserComparator(user), DownloadQueueFactory.QUEUE_POSITION_COMPARATOR));
            }
        };
    }

    /**
     * Returns an instance of {@link UserDownloadQueue} for retrieving a queue view for deleting activity.
     */
    @Nonnull
    public UserDownloadQueue newDeletionQueue() {
        return new UserDownloadQueue() {
            @Override
            @Nonnull
            UserDownloadFilter getQueueFilter(@Nonnull final User user) {
                return UserDownloadFilter.and(DELETE_STATE_FILTER, new AccessibleToUserFilter(user));
            }

            @Override
            @Nonnull
            Ordering<UserDownload> getQueueComparator(@Nonnull final User user) {
                // The deletion queue has no priority tiers and is ordered by queue position alone.
                return DownloadQueueFactory.QUEUE_POSITION_COMPARATOR;
            }
        };
    }

    /**
     * The main interface for retrieving download queue views.
     */
    public abstract class UserDownloadQueue {
        /**
         * @return  An {@link ImmutableList} of user download work suitable for download execution with the provided user Id.
         */
        @Nonnull
        public ImmutableList<UserDownload> getQueueSnapshot(@Nonnull final String userId) {
            // A user id not registered in the household resolves to absent, so the result is an
            // empty list rather than an exception.
            return getQueueSnapshot(mIdentity.getHouseholdInfo().getRegisteredUser(userId));
        }

        /**
         * @return  An {@link ImmutableList} of user download work suitable for download execution with the provided user.
         */
        @Nonnull
        public ImmutableList<UserDownload> getQueueSnapshot(@Nonnull final Optional<User> user) {
            return user.isPresent() ? getQueueSnapshot(user.get()) : ImmutableList.<UserDownload>of();
        }

        /**
         * @return  An {@link ImmutableList} containing all the user download work suitable for download execution of the provided user.
         *          The ordering used is defined by {@link #getQueueComparator}.
         */
        @Nonnull
        public ImmutableList<UserDownload> getQueueSnapshot(@Nonnull final User user) {
            // Collections2.filter returns a lazy view. The sorted copy below applies the filter
            // once and freezes the result, so later changes to persistence are not reflected in
            // the returned snapshot.
            final Collection<UserDownload> unorderedQueue = Collections2.filter(mDownloadPersistence.getAllDownloads(),
                    getQueueFilter(user));
            // Guava's sorted copy is stable. Downloads that compare equal keep the iteration order
            // of getAllDownloads.
            return getQueueComparator(user).immutableSortedCopy(unorderedQueue);
        }

        /** @return {@code true} if the provided download is in the current queue for the provided user, else {@code false} */
        public boolean isInQueue(@Nonnull final Optional<User> user, @Nonnull final UserDownload download) {
            return user.isPresent() ? isInQueue(user.get(), download) : false;
        }

        /** @return {@code true} if the provided download is in the current queue for the provided user, else {@code false} */
        public boolean isInQueue(@Nonnull final User user, @Nonnull final UserDownload download) {
            // Membership checks only the filter, so it avoids building and sorting a full
            // snapshot.
            return getQueueFilter(user).apply(download);
        }

        /** The queue comparator to use for ordering work items in the queue. */
        @Nonnull
        abstract Ordering<UserDownload> getQueueComparator(@Nonnull final User user);

        /** The filter that defines whether a work item should be in the queue. */
        @Nonnull
        abstract UserDownloadFilter getQueueFilter(@Nonnull final User user);
    }

    /**
     * Ordering that will put user requested items before ReadyNow items.
     */
    private static class IsUserRequestedComparator extends Ordering<UserDownload> {
        @Override
        public int compare(@Nonnull final UserDownload dl0, @Nonnull final UserDownload dl1) {
            // Booleans.compare puts false before true, so downloads not owned by the ReadyNow
            // package sort first. Objects.equal tolerates a null package name, which counts as
            // user-requested.
            return Booleans.compare(Objects.equal(dl0.getOwningAppPackageName(), "com.amazon.readynowcore"),
                    Objects.equal(dl1.getOwningAppPackageName(), "com.amazon.readynowcore"));
        }
    }

    /**
     * Ordering that will put items owned by {@link #mUser} before items not owned by {@link #mUser}.
     */
    private static class OwningUserComparator extends Ordering<UserDownload> {
        private final User mUser;

        private OwningUserComparator(@Nonnull final User user) {
            mUser = Preconditions.checkNotNull(user, "user");
        }

        @Override
        public int compare(@Nonnull final UserDownload dl0, @Nonnull final UserDownload dl1) {
            // The arguments are given as dl1 then dl0 on purpose. This reverses the
            // false-before-true order, so downloads owned by mUser sort ahead of the rest.
            return Booleans.compare(Objects.equal(dl1.getOwnerId(), mUser.getAccountId()),
                    Objects.equal(dl0.getOwnerId(), mUser.getAccountId()));
        }
    }

    private static class QueuePositionComparator extends Ordering<UserDownload> {
        @Override
        public int compare(@Nonnull final UserDownload dl0, @Nonnull final UserDownload dl1) {
            // Lower queue positions come first. Ints.compare avoids the overflow that subtracting
            // two ints could cause.
            return Ints.compare(dl0.getQueuePosition(), dl1.getQueuePosition());
        }
    }

    private static class LicenseRepairPendingFilter extends UserDownloadFilter {
        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            final boolean hasValidLicense = UserDownloadLicenseHelper.hasValidLicense(download);
            final boolean hasPrerequisites = UserDownloadLicenseHelper.hasRefreshLicensePrerequisites(download);
            // A result of true means repair is pending. LICENSE_FILTER negates this to keep such
            // downloads out of the download queue.
            return !hasValidLicense && hasPrerequisites;
        }
    }

    /**
     * Returns true iff the given {@link UserDownload} is accessible to the given (sub)user.
     */
    private class AccessibleToUserFilter extends UserDownloadFilter {
        private final User mAccessorUser;

        private AccessibleToUserFilter(@Nonnull final User accessorUser) {
            mAccessorUser = Preconditions.checkNotNull(accessorUser, "accessorUser");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            // Both the owner and the accessor must currently be registered in the household, so a
            // download whose owner has left drops out of every queue. Because of short-circuiting,
            // sharing rules are only consulted once both users are registered.
            return mIdentity.getHouseholdInfo().getRegisteredUser(download.getOwnerId()).isPresent() &&
                    mIdentity.getHouseholdInfo().getRegisteredUser(mAccessorUser.getAccountId()).isPresent() &&
                    mDownloadSharing.isSharingAllowed(mAccessorUser, download);
        }
    }
}
