package com.amazon.avod.userdownload.filter;

import com.amazon.avod.identity.Profiles;
import com.amazon.avod.identity.User;
import com.amazon.avod.profile.model.ProfileAgeGroup;
import com.amazon.avod.profile.model.ProfileModel;
import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.userdownload.Downloads;
import com.amazon.avod.userdownload.filter.internal.NotInDeletionStatesDownloadsFilter;
import com.amazon.avod.userdownload.filter.internal.ReadyNowFilter;
import com.amazon.avod.userdownload.filter.internal.VisibleDownloadsFilter;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Factory for the {@link UserDownloadFilter} instances used to filter downloads.
 */
public class DownloadFilterFactory {

    private final VisibleDownloadsFilter mVisibleDownloadsFilter;
    private final ReadyNowFilter mReadyNowFilter;
    private final NotInDeletionStatesDownloadsFilter mNotInDeletionStatesDownloadsFilter;
    private final AccessBasedFilterProvider mAccessBasedFilterProvider;

    /** Get the singleton instance of the {@link DownloadFilterFactory}. */
    @Nonnull
    public static DownloadFilterFactory getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Set the singleton instance of the {@link DownloadFilterFactory}.
     */
    public static void setInstance(@Nonnull final DownloadFilterFactory downloadFilterFactory) {
        SingletonHolder.sInstance = Preconditions.checkNotNull(downloadFilterFactory, "downloadFilterFactory");
    }

    /*
     * Private constructor used to instantiate singleton object.
     */
    private DownloadFilterFactory() {
        // Reads the ReadyNowFacilitator from the Downloads singleton when this factory's holder
        // first loads.
        this(Downloads.getInstance().getReadyNowFacilitator());
    }

    private DownloadFilterFactory(@Nonnull final ReadyNowFacilitator readyNowFacilitator) {
        // The visible and ready-now filters share one facilitator. The deletion-state filter needs
        // none.
        this(new VisibleDownloadsFilter(readyNowFacilitator),
             new ReadyNowFilter(readyNowFacilitator),
             new NotInDeletionStatesDownloadsFilter(),
             new AccessBasedFilterProvider());
    }

    /**
     * Package-private so collaborators can be supplied directly. Each one must be non-null.
     */
    DownloadFilterFactory(@Nonnull final VisibleDownloadsFilter visibleDownloadsFilter,
                          @Nonnull final ReadyNowFilter readyNowFilter,
                          @Nonnull final NotInDeletionStatesDownloadsFilter notInDeletionStatesFilter,
                          @Nonnull final AccessBasedFilterProvider accessFilterProvider) {
        mVisibleDownloadsFilter = Preconditions.checkNotNull(visibleDownloadsFilter, "visibleDownloadsFilter");
        mReadyNowFilter = Preconditions.checkNotNull(readyNowFilter, "readyNowFilter");
        mNotInDeletionStatesDownloadsFilter =
                Preconditions.checkNotNull(notInDeletionStatesFilter, "notInDeletionStatesDownloadsFilter");
        mAccessBasedFilterProvider = Preconditions.checkNotNull(accessFilterProvider, "accessBasedFilterProvider");
    }

    /**
     * @return Filter which accepts downloads that are not in a deletion state.
     */
    @Nonnull
    public UserDownloadFilter notInDeletionStatesDownloads() {
        // Returns the same shared instance on every call.
        return mNotInDeletionStatesDownloadsFilter;
    }

    /**
     * Get a {@link UserDownloadFilter} which accepts downloads accessible to the user and
     * visible to the customer.
     *
     * @param user the user for whom downloads will be filtered
     * @return filter for only visible downloads of this user
     */
    @Nonnull
    public UserDownloadFilter visibleDownloadsForUser(@Nonnull final User user) {
        Preconditions.checkNotNull(user, "user");
        // The access filter binds the user, so a new one is built per call, while the visibility
        // filter is shared. Predicates.and checks them in this order and stops at the first false.
        // Visibility is therefore only evaluated for downloads the user can access.
        return UserDownloadFilter.and(
                mAccessBasedFilterProvider.newAccessBasedFilter(user),
                mVisibleDownloadsFilter);
    }

    /**
     * Get a {@link UserDownloadFilter} which accepts downloads accessible to the user and
     * visible to the customer.  If there is no user, then this filter will always return false.
     *
     * @param userOptional A user, or absent
     * @return a filter for only visible downloads of this user, or reject-all if there is no user
     */
    @Nonnull
    public UserDownloadFilter visibleDownloadsForUser(@Nonnull final Optional<User> userOptional) {
        Preconditions.checkNotNull(userOptional, "userOptional");
        // An absent user yields reject-all, never accept-all.
        return userOptional.isPresent() ? visibleDownloadsForUser(userOptional.get()) : UserDownloadFilter.rejectAll();
    }

    /**
     * Get a filter for only downloads to be shown in the magazine UI
     *
     * @param user the user for whom downloads will be filtered
     * @param currentProfile the current profile
     * @param profiles all profiles
     * @return a filter for downloads, filtered to respect child download status
     */
    @Nonnull
    public UserDownloadFilter magazineFilterForProfile(@Nonnull final Optional<User> user,
                                                       @Nonnull final Optional<ProfileModel> currentProfile,
                                                       @Nonnull final Profiles profiles) {
        Preconditions.checkNotNull(user, "user");
        Preconditions.checkNotNull(currentProfile, "currentProfile");
        Preconditions.checkNotNull(profiles, "profiles");

        // Child narrowing can only shrink this filter. With no user the result still rejects
        // everything.
        UserDownloadFilter downloadsFilter = visibleDownloadsForUser(user);
        // Narrowing applies only when profiles are AVAILABLE and a CHILD profile is current. In
        // any other case (profiles unavailable, no current profile, or a non-child profile) the
        // plain visible filter is returned. For example, with profiles A (adult), B (child) and C
        // (child), only downloads tagged B or C pass. Untagged downloads are rejected.
        if ((profiles.getStatus() == Profiles.Status.AVAILABLE)
                && currentProfile.isPresent()
                && currentProfile.get().getProfileAgeGroup() == ProfileAgeGroup.CHILD) {
            //If on a child profile, only show downloads belonging to child profiles
            downloadsFilter = UserDownloadFilter.and(
                    downloadsFilter,
                    profileAgeGroupFilter(ImmutableList.of(ProfileAgeGroup.CHILD), profiles.getAllProfiles()));
        }
        return downloadsFilter;
    }

    /**
     * Returns a {@link UserDownloadFilter} that accepts a download if its profile belongs to one of
     * the given age groups.
     *
     * @param ageGroup The age groups of profiles whose downloads we wish to accept
     * @param profiles the full list of profiles, from which to extract ids from the given age groups
     * @return an age group-based filter
     */
    @Nonnull
    private UserDownloadFilter profileAgeGroupFilter(@Nonnull final ImmutableList<ProfileAgeGroup> ageGroup,
                                                     @Nonnull final ImmutableList<ProfileModel> profiles) {
        // Ids are captured once, when the filter is built, so profiles added afterwards are not
        // matched. If no profile is in the given groups, the id set is empty and the filter
        // rejects every download.
        final List<String> profileIds = new ArrayList<>();
        for (final ProfileModel p : profiles) {
            if (ageGroup.contains(p.getProfileAgeGroup())) {
                profileIds.add(p.getProfileId());
            }
        }
        return UserDownloadFilter.newProfileIdsFilter(profileIds);
    }


    /**
     * A {@link UserDownloadFilter} for use in download callbacks.
     *
     * @return filter for callbacks of downloads
     */
    @Nonnull
    public UserDownloadFilter forDownloadsCallback() {
        // Callbacks are filtered on visibility only, with no per-user access check.
        return mVisibleDownloadsFilter;
    }

    /**
     * @param user the user to filter by
     * @return {@link UserDownloadFilter} to filter ineligible downloads for a user based on ready now conditions.
     */
    @Nonnull
    public UserDownloadFilter readyNowFilterForUser(@Nonnull final User user) {
        Preconditions.checkNotNull(user, "user");
        // Same ordering as the visible filter: access first, then the ready-now conditions.
        return UserDownloadFilter.and(
                mAccessBasedFilterProvider.newAccessBasedFilter(user),
                mReadyNowFilter);
    }

    /**
     * @return {@link UserDownloadFilter} to filter ineligible downloads based on ready now conditions.
     */
    @Nonnull
    public UserDownloadFilter readyNowFilter() {
        return mReadyNowFilter;
    }

    /**
     * Wraps the static factory in an instance so the package-private constructor can be given a
     * replacement.
     */
    static class AccessBasedFilterProvider {
        public UserDownloadFilter newAccessBasedFilter(@Nonnull final User user) {
            Preconditions.checkNotNull(user, "user");
            return UserDownloadFilter.newAccessBasedFilter(user);
        }
    }

    private static class SingletonHolder {
        /**
         * Built lazily on the first getInstance unless setInstance ran earlier.
         */
        private static DownloadFilterFactory sInstance = new DownloadFilterFactory();
    }
}
