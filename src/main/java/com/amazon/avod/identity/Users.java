/*
 * Holds the users of a household: an optional current user, an optional package-level user, an
 * optional device primary user, and a map of all registered users. The constructor rejects any
 * non-null user that is not among the map's values, so the optional users always come from the
 * registered set. The set of all users is derived once from the map, and lookups by account id go
 * through the map. The class is Serializable so that it can be stored as part of a persisted
 * household snapshot.
 */
package com.amazon.avod.identity;

import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The registered users of a household and their marketplace details.
 */
public class Users implements Serializable {
    /**
     * Has no users and a marketplace with null ids; it passes the constructor checks because every
     * user is null.
     */
    static final Users UNREGISTERED = new Users(null, null, null, ImmutableMap.<String, User>of(),
                                                new MarketplaceInfo(null, null));

    private final Optional<User> mCurrentUser;
    private final Optional<User> mPackageLevelUser;
    private final Optional<User> mDevicePrimaryUser;
    private final ImmutableSet<User> mAllRegisteredUsers;
    private final MarketplaceInfo mMarketplaceInfo;
    /**
     * getRegisteredUser reads its keys as account ids. mAllRegisteredUsers is derived from its
     * values.
     */
    private final ImmutableMap<String, User> mAllRegisteredUsersMap;

    /**
     * NOTE: The users can be {@code null}; each non-null user must be in {@code allRegisteredUsers}.
     */
    public Users(
            @Nullable final User currentUser,
            @Nullable final User packageLevelUser,
            @Nullable final User devicePrimaryUser,
            @Nonnull final ImmutableMap<String, User> allRegisteredUsers,
            @Nonnull final MarketplaceInfo marketplaceInfo) {
        // Sanity check all the params
        sanityCheck(currentUser, packageLevelUser, devicePrimaryUser, allRegisteredUsers);

        mMarketplaceInfo = Preconditions.checkNotNull(marketplaceInfo, "marketplaceInfo");
        mAllRegisteredUsersMap = allRegisteredUsers;
        mCurrentUser = Optional.fromNullable(currentUser);
        mPackageLevelUser = Optional.fromNullable(packageLevelUser);
        mDevicePrimaryUser = Optional.fromNullable(devicePrimaryUser);
        // Two keys mapped to equal users collapse into one element of the set.
        mAllRegisteredUsers = ImmutableSet.copyOf(mAllRegisteredUsersMap.values());
    }

    /**
     * @return the currently authenticated user, if any.
     */
    @Nonnull
    public Optional<User> getCurrentUser() {
        return mCurrentUser;
    }

    @Deprecated
    @Nonnull
    public Optional<User> getPackageLevelUser() {
        return mPackageLevelUser;
    }

    /**
     * @return the primary user of the device, if any.
     */
    @Nonnull
    public Optional<User> getDevicePrimaryUser() {
        return mDevicePrimaryUser;
    }

    /**
     * @return the immutable set of all registered {@link User users}.
     */
    @Nonnull
    public ImmutableSet<User> getAllRegisteredUsers() {
        return mAllRegisteredUsers;
    }

    /**
     * Convenience to load a registered {@link User} by account id if present
     */
    @Nonnull
    public Optional<User> getRegisteredUser(@Nonnull final String accountId) {
        Preconditions.checkNotNull(accountId, "accountId");
        // An unknown account id gives absent rather than an exception.
        return Optional.fromNullable(mAllRegisteredUsersMap.get(accountId));
    }

    @Nonnull
    MarketplaceInfo getMarketplaceInfo() {
        return mMarketplaceInfo;
    }

    /**
     * @return the preferred marketplace (PFM) id, if present and not empty.
     */
    public Optional<String> getExternalPreferredMarketplace() {
        // An empty id is treated like null, so a PFM of "" gives absent.
        return Optional.fromNullable(Strings.emptyToNull(mMarketplaceInfo.mPfmId));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("current", DLog.maskString(mCurrentUser.orNull()))
                .add("isOwner", Objects.equal(mCurrentUser, mDevicePrimaryUser))
                .add("device", DLog.maskString(mDevicePrimaryUser.orNull()))
                .add("externalMarketplace", mMarketplaceInfo.mPfmId)
                .toString();
    }

    private void sanityCheck(@Nullable final User currentUser,
                             @Nullable final User packageLevelUser,
                             @Nullable final User devicePrimaryUser,
                             @Nonnull final ImmutableMap<String, User> allRegisteredUsersMap) {
        // Uses checkArgument, so a null map raises IllegalArgumentException rather than
        // NullPointerException.
        Preconditions.checkArgument(allRegisteredUsersMap != null, "allRegisteredUsersMap shouldn't be null");
        // With an empty map every user must be null, and each role gets its own error message.
        if (allRegisteredUsersMap.isEmpty()) {
            Preconditions.checkArgument(currentUser == null, "currentUser is non-null when allRegisteredUsers is empty");
            Preconditions.checkArgument(packageLevelUser == null, "packageLevelUser is non-null when allRegisteredUsers is empty");
            Preconditions.checkArgument(devicePrimaryUser == null, "devicePrimaryUser is non-null when allRegisteredUsers is empty");
        }

        Preconditions.checkArgument(checkUser(currentUser, allRegisteredUsersMap),
                                    "current user doesn't exist in all registered users map");
        Preconditions.checkArgument(checkUser(packageLevelUser, allRegisteredUsersMap),
                                    "package level user doesn't exist in all registered users map");
        Preconditions.checkArgument(checkUser(devicePrimaryUser, allRegisteredUsersMap),
                                    "device primary user doesn't exist in all registered users map");
    }

    private boolean checkUser(final @Nullable User user, final @Nonnull ImmutableMap<String, User> allRegisteredUserMap) {
        if (user != null) {
            // Membership uses User.equals over the map values, and nothing checks that the user's
            // key matches its account id.
            return allRegisteredUserMap.values().contains(user);
        }
        return true;
    }

    /**
     * Container for related marketplace details.
     */
    public static class MarketplaceInfo implements Serializable {

        /**
         * Read directly by Users and may be null; both fields are final, so the values are fixed
         * once built.
         */
        public final String mPfmId;

        public final String mAccountPool;

        public MarketplaceInfo(@Nullable String pfmId, @Nullable String accountPool) {
            mPfmId =  pfmId;
            mAccountPool = accountPool;
        }
    }
}
