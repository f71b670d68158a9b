package com.amazon.avod.userdownload.filter;

import com.amazon.avod.identity.User;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.userdownload.Downloads;
import com.amazon.avod.userdownload.ProgressMilestone;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.internal.DownloadSharing;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * Implementations of filters for user downloads.
 */
public abstract class UserDownloadFilter implements Predicate<UserDownload> {
    /**
     * Implementation of filter to accept downloads based on profile ids.
     */
    private static class ProfileIdsFilter extends UserDownloadFilter {
        /**
         * An immutable copy taken in newProfileIdsFilter, so the caller's collection cannot change
         * it later.
         */
        private final ImmutableSet<String> mDownloadProfileIds;

        /**
         * Constructor for a filter which accepts downloads with matching profile ids.
         *
         * @param downloadProfileIds profile ids whose downloads to accept
         */
        ProfileIdsFilter(@Nonnull final ImmutableSet<String> downloadProfileIds) {
            mDownloadProfileIds = Preconditions.checkNotNull(downloadProfileIds, "downloadProfileIds");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            Preconditions.checkNotNull(download, "download");

            // A download without a profile id never matches, whatever ids the set holds.
            if (download.getProfileId().isPresent()) {
                return mDownloadProfileIds.contains(download.getProfileId().get());
            }
            return false;
        }
    }

    /**
     * Implementation of filter to accept downloads based on their media error code.
     */
    private static class ErrorCodeFilter extends UserDownloadFilter {
        private final ImmutableSet<MediaErrorCode> mMediaErrorCodes;

        /**
         * Constructor for a filter which accepts downloads with matching error code.
         *
         * @param mediaErrorCodes error codes
         */
        ErrorCodeFilter(@Nonnull final ImmutableSet<MediaErrorCode> mediaErrorCodes) {
            mMediaErrorCodes = Preconditions.checkNotNull(mediaErrorCodes, "mediaErrorCodes");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            Preconditions.checkNotNull(download, "download");

            // A download with no error code is rejected. An empty code set rejects every download.
            if (!download.getErrorCode().isPresent()) {
                return false;
            }
            return mMediaErrorCodes.contains(download.getErrorCode().get());
        }
    }

    /**
     * Implementation of filter to accept downloads based on furthest milestone.
     */
    private static class FurthestMilestoneFilter extends UserDownloadFilter {
        private final ProgressMilestone mMilestone;

        /**
         * Constructor for a filter which accepts downloads with matching furthest milestone.
         *
         * @param milestone filter the furthest milestones of the downloads by this
         */
        FurthestMilestoneFilter(@Nonnull final ProgressMilestone milestone) {
            mMilestone = Preconditions.checkNotNull(milestone, "milestone");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            Preconditions.checkNotNull(download, "download");
            // Matches only this exact milestone. A download whose furthest milestone is later or
            // earlier is rejected.
            return mMilestone == download.getFurthestMilestone();
        }
    }

    /**
     * Implementation of filter to accept downloads based on state.
     */
    private static class StateBasedFilter extends UserDownloadFilter {
        private final ImmutableSet<UserDownloadState> mStates;

        /**
         * Constructor for a filter which accepts downloads in given states.
         *
         * @param userDownloadStates states to use to match downloads
         */
        StateBasedFilter(@Nonnull final ImmutableSet<UserDownloadState> userDownloadStates) {
            mStates = Preconditions.checkNotNull(userDownloadStates, "states");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            Preconditions.checkNotNull(download, "download");
            // Membership in the set. An empty set rejects every download.
            return mStates.contains(download.getState());
        }
    }

    /**
     * Implementation of filter to accept downloads based on the DRM Id of the download
     */
    private static class DrmAssetIdFilter extends UserDownloadFilter {
        private final String mDrmAssetId;

        DrmAssetIdFilter(@Nonnull final String drmAssetId) {
            mDrmAssetId = Preconditions.checkNotNull(drmAssetId, "drmAssetId");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            Preconditions.checkNotNull(download, "download");
            // An absent id becomes null, which never equals the non-null mDrmAssetId. Calling
            // equals on the stored side avoids a null receiver.
            return mDrmAssetId.equals(download.getDrmAssetId().orNull());
        }
    }

    /**
     * Implementation of filter to accept downloads based on the owner id of the download.
     */
    private static class OwnerIdFilter extends UserDownloadFilter {
        private final String mDownloadOwnerId;

        OwnerIdFilter(@Nonnull final String downloadOwnerId) {
            mDownloadOwnerId = Preconditions.checkNotNull(downloadOwnerId, "downloadOwnerId");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            Preconditions.checkNotNull(download, "download");
            // Objects.equal tolerates a null owner id. Because the stored id is non-null, such a
            // download never matches.
            return Objects.equal(mDownloadOwnerId, download.getOwnerId());
        }
    }

    /**
     * Implementation of filter to accept downloads based on the package name of the app owning the download.
     */
    private static class OwningAppFilter extends UserDownloadFilter {
        private final String mOwningApp;

        OwningAppFilter(@Nonnull final String owningApp) {
            mOwningApp = Preconditions.checkNotNull(owningApp, "owningApp");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            Preconditions.checkNotNull(download, "download");
            // Same null handling as OwnerIdFilter: a download with a null package name never
            // matches.
            return Objects.equal(mOwningApp, download.getOwningAppPackageName());
        }
    }

    /**
     * Implementation of filter to accept {@link UserDownload} objects based on access to the
     * download by the user.
     */
    private static class AccessBasedDownloadFilter extends UserDownloadFilter {
        private final DownloadSharing mDownloadSharing;
        private final User mUser;

        /**
         * Constructor for an access based download filter
         *
         * @param downloadSharing {@link DownloadSharing}
         * @param user user
         */
        AccessBasedDownloadFilter(@Nonnull final DownloadSharing downloadSharing, @Nonnull final User user) {
            mDownloadSharing = Preconditions.checkNotNull(downloadSharing, "downloadSharing");
            mUser = Preconditions.checkNotNull(user, "user");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            Preconditions.checkNotNull(download, "download");
            // Both must hold: the download is accessible at all, and sharing permits this user.
            // The sharing check is skipped when the first returns false.
            return mDownloadSharing.isDownloadAccessible(download) &&
                   mDownloadSharing.isSharingAllowed(mUser, download);
        }
    }

    /**
     * Implementation of filter to accept a singular {@link UserDownload} object.
     */
    private static class DownloadFilter extends UserDownloadFilter {
        private final UserDownload mDownload;

        DownloadFilter(@Nonnull final UserDownload download) {
            mDownload = Preconditions.checkNotNull(download, "download");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            Preconditions.checkNotNull(download, "download");
            //Compare with equals rather than by reference
            return download.equals(mDownload);
        }
    }

    /**
     * Concrete implementation of UserDownloadFilter which delegates logic to a {@link Predicate}
     */
    private static class DownloadPredicateWrapper extends UserDownloadFilter {
        /**
         * Every combinator (and, not, acceptAll, rejectAll) is built on this wrapper, so all of
         * them share its null check on the download.
         */
        private final Predicate<UserDownload> mPredicate;

        DownloadPredicateWrapper(@Nonnull final Predicate<UserDownload> predicate) {
            mPredicate = Preconditions.checkNotNull(predicate, "predicate");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            Preconditions.checkNotNull(download, "download");
            return mPredicate.apply(download);
        }
    }


    /**
     * Get a filter which accepts any downloads for the given user which is accessible by the user.
     * If there is no user, the filter rejects all downloads.
     *
     * @param userOptional the user for which to return downloads
     * @return {@link UserDownloadFilter} to filter downloads
     */
    @Nonnull
    public static UserDownloadFilter newAccessBasedFilter(@Nonnull final Optional<User> userOptional) {
        // An absent user gives reject-all, consistent with DownloadFilterFactory.
        return userOptional.isPresent() ? newAccessBasedFilter(userOptional.get()) : rejectAll();
    }

    /**
     * Get a filter which accepts any downloads for the given user which is accessible by the user.
     *
     * @param user the user for which to return downloads
     * @return {@link UserDownloadFilter} to filter downloads
     */
    @Nonnull
    public static UserDownloadFilter newAccessBasedFilter(@Nonnull final User user) {
        // DownloadSharing is fetched from the Downloads singleton once, when the filter is
        // created, not on each apply.
        return new AccessBasedDownloadFilter(Downloads.getInstance().getDownloadSharing(), user);
    }

    /**
     * Returns a {@link UserDownloadFilter} that accepts a download if its owning app package name
     * matches {@code clientId}
     *
     * @param clientId owning app package name to search for
     * @return a filter that matches the download's owning app package name
     */
    @Nonnull
    public static UserDownloadFilter newOwningAppFilter(@Nonnull final String clientId) {
        return new OwningAppFilter(clientId);
    }

    /**
     * Returns a {@link UserDownloadFilter} that accepts a download if its owner id
     * matches {@code ownerId}.
     *
     * @param ownerId Owner Id to search for
     * @return a filter that matches the download's ownerId field
     */
    @Nonnull
    public static UserDownloadFilter newOwnerIdFilter(@Nonnull final String ownerId) {
        return new OwnerIdFilter(ownerId);
    }

    /**
     * Returns a {@link UserDownloadFilter} that accepts a download if the {@code drmAssetId}
     * matches the download's drmAssetId.
     *
     * @param drmAssetId drm Asset Id to search for
     * @return a filter that matches the download's drmAssetId field
     */
    @Nonnull
    public static UserDownloadFilter newDrmAssetIdFilter(@Nonnull final String drmAssetId) {
        return new DrmAssetIdFilter(drmAssetId);
    }

    /**
     * Generate a filter which accepts downloads whose state matches one of the given states.
     *
     * @param states states to match any downloads against.
     * @return a filter which accepts downloads which match any states.
     */
    @Nonnull
    public static UserDownloadFilter newMatchingStateFilter(@Nonnull final UserDownloadState... states) {
        // Duplicate states collapse in the set. Guava's ImmutableSet.copyOf throws on null
        // elements.
        return new StateBasedFilter(ImmutableSet.copyOf(states));
    }

    /**
     * Generate a filter which accepts downloads whose state matches one of the given states.
     *
     * @param states states to match any downloads against.
     * @return a filter which accepts downloads which match any states.
     */
    @Nonnull
    public static UserDownloadFilter newMatchingStateFilter(@Nonnull final Iterable<UserDownloadState> states) {
        // Same as the varargs form. The iterable is copied, so later changes to it do not affect
        // the filter.
        return new StateBasedFilter(ImmutableSet.copyOf(states));
    }

    /**
     * Generate a filter which accepts downloads whose last milestone was the given milestone
     *
     * @param milestones furthest milestone to filter by.
     * @return a filter which accepts downloads which had a furthest milestone of the provided milestone
     */
    @Nonnull
    public static UserDownloadFilter newFurthestMilestoneFilter(@Nonnull final ProgressMilestone milestones) {
        return new FurthestMilestoneFilter(milestones);
    }

    /**
     * Generate a filter which accepts downloads with a matching media error code.
     *
     * @param mediaErrorCodes codes to filter by.
     * @return a filter which accepts downloads with given errorCodes
     */
    @Nonnull
    public static UserDownloadFilter newMediaErrorCodeFilter(@Nonnull final MediaErrorCode... mediaErrorCodes) {
        // Duplicate codes collapse. Null elements throw in ImmutableSet.copyOf.
        return new ErrorCodeFilter(ImmutableSet.copyOf(mediaErrorCodes));
    }

    /**
     * Generate a {@link UserDownloadFilter} which accepts downloads based on profile ids
     *
     * @param profileIds        profileIds to filter with
     * @return {@link UserDownloadFilter} to filter downloads for given profileIds
     */
    @Nonnull
    public static UserDownloadFilter newProfileIdsFilter(@Nonnull final Iterable<String> profileIds) {
        // Copied into an immutable set. Duplicate ids collapse, and an empty input yields a filter
        // that rejects everything.
        return new ProfileIdsFilter(ImmutableSet.copyOf(profileIds));
    }

    /**
     * Generate a {@link UserDownloadFilter} which accepts the provided {@link UserDownload}
     * and rejects all others.
     *
     * @param download {@link UserDownload} to accept
     * @return A {@link UserDownloadFilter} which accepts only a single {@link UserDownload}
     */
    @Nonnull
    public static UserDownloadFilter matches(@Nonnull final UserDownload download) {
        // Matching uses UserDownload.equals, so an equal but distinct instance is accepted.
        return new DownloadFilter(download);
    }

    /**
     * Generate a {@link UserDownloadFilter} which accepts {@link UserDownload} in accordance
     * with the logical 'and' of the given filters.
     *
     * @param filters {@link UserDownloadFilter} to delegate to.
     * @return A {@link UserDownloadFilter} which logically 'and' the provided filters
     */
    @Nonnull
    public static UserDownloadFilter and(@Nonnull final UserDownloadFilter... filters) {
        // Guava's Predicates.and evaluates the filters in argument order and stops at the first
        // false. With no filters it accepts everything. Put cheap or selective filters first.
        return new DownloadPredicateWrapper(Predicates.and(filters));
    }

    /**
     * Generate a {@link UserDownloadFilter} which accepts {@link UserDownload}'s for which the
     * provided {@link UserDownloadFilter} rejects and vice versa.
     *
     * @param filter {@link UserDownloadFilter} to negate
     * @return A {@link UserDownloadFilter} which negates its input
     */
    @Nonnull
    public static UserDownloadFilter not(@Nonnull final UserDownloadFilter filter) {
        // Downloads the given filter rejects are accepted, and vice versa.
        return new DownloadPredicateWrapper(Predicates.not(filter));
    }

    /**
     * Get a {@link UserDownloadFilter} which will accept any {@link UserDownload} provided to it.
     */
    @Nonnull
    public static UserDownloadFilter acceptAll() {
        return new DownloadPredicateWrapper(Predicates.alwaysTrue());
    }

    /**
     * Get a {@link UserDownloadFilter} which will reject any {@link UserDownload} provided to it.
     */
    @Nonnull
    public static UserDownloadFilter rejectAll() {
        return new DownloadPredicateWrapper(Predicates.alwaysFalse());
    }

    /**
     * Implementations in this file reject a null download with NullPointerException instead of
     * returning false.
     */
    @Override
    public abstract boolean apply(@Nonnull final UserDownload download);
}
