/*
 * Immutable value type for one account on the device, compared by its role, account ID and Android
 * user number together.
 */
package com.amazon.avod.identity;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A registered Amazon account on the device: its role in the household, its directed account ID
 * and the Android user it belongs to.
 */
public class User {

    /**
     * Only two roles exist, so isChild and isAdult are always exact opposites for a constructed
     * User.
     */
    public enum Role {
        ADULT,
        CHILD
    }

    private final Role mRole;
    private final String mAccountId;
    private final int mAndroidId;

    /**
     * Role and account ID are rejected when null; any int is accepted as the Android user number.
     */
    public User(@Nonnull final Role role, @Nonnull final String accountId, final int androidId) {
        mRole = Preconditions.checkNotNull(role, "role");
        mAccountId = Preconditions.checkNotNull(accountId, "accountId");
        mAndroidId = androidId;
    }

    @Nonnull
    public Role getRole() {
        return mRole;
    }

    public boolean isChild() {
        return mRole == Role.CHILD;
    }

    public boolean isAdult() {
        return mRole == Role.ADULT;
    }

    @Nonnull
    public String getAccountId() {
        return mAccountId;
    }

    public int getAndroidId() {
        return mAndroidId;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof User)) {
            return false;
        }
        final User user = (User) other;
        // Two users are equal only when all three fields match, so the same account under another
        // Android user is a different User.
        return mRole == user.mRole && mAndroidId == user.mAndroidId && mAccountId.equals(user.mAccountId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, which keeps equal users in the same hash
        // bucket.
        return Objects.hashCode(mRole, mAccountId, mAndroidId);
    }

    @Override
    public String toString() {
        // For example ADULT, "abc" and 0 give "User[ADULT, abc, android user 0]".
        return String.format("User[%s, %s, android user %d]", mRole, mAccountId, mAndroidId);
    }
}
