package com.amazon.avod.http.internal;

import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Profiles;
import com.amazon.avod.identity.User;
import com.amazon.avod.profile.model.ProfileModel;
import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Identifies a token, provisioned through one of the {@code forCurrent}, {@code forAccount} or {@code forProfile}
 * static factory methods.
 */
public class TokenKey implements Serializable {
    /**
     * The account id is never null. A null profile id marks an account-only key, and
     * BearerTokenFetcher uses that to pick the account path.
     */
    private final String mAccountDirectedId;
    private final String mProfileDirectedId;

    /**
     * Provision a key for the <b>current</b> profile, or the current account when profiles are turned off.
     *
     * Throws IllegalArgumentException when there is no current account + profile in the specified household.
     */
    @Nonnull
    public static TokenKey forCurrentProfile(@Nonnull HouseholdInfo household) {
        Preconditions.checkNotNull(household, "household");
        // With profiles AVAILABLE, both a current user and a current profile are required. When
        // the feature is turned off, this falls back to the account key. Any other status throws,
        // even if a current profile exists.
        if (household.getProfiles().getStatus() == Profiles.Status.AVAILABLE) {
            User currentAccount = checkHasCurrentAccount(household);
            ProfileModel currentProfile = checkHasCurrentProfile(household);
            return forProfile(currentAccount.getAccountId(), currentProfile.getProfileId());
        } else if(household.getProfiles().getStatus() == Profiles.Status.UNAVAILABLE_FEATURE_TURNED_OFF) {
            return forCurrentAccount(household);
        } else {
            throw new IllegalArgumentException(String.format("No current profile found in %s", household));
        }
    }

    /**
     * Provision a key for <b>any</b> profile, given the account and profile.
     */
    @Nonnull
    public static TokenKey forProfile(@Nonnull String account, @Nonnull String profile) {
        // A null id here throws NullPointerException, not IllegalArgumentException.
        return new TokenKey(Preconditions.checkNotNull(account, "accountDirectedId"),
                            Preconditions.checkNotNull(profile, "profileDirectedId"));
    }

    /**
     * Provision a key for the <b>current</b> account.
     *
     * Throws IllegalArgumentException when where there is no current account in the specified household.
     */
    @Nonnull
    public static TokenKey forCurrentAccount(@Nonnull HouseholdInfo household) {
        Preconditions.checkNotNull(household, "household");
        User currentAccount = checkHasCurrentAccount(household);
        return forAccount(currentAccount.getAccountId());
    }

    /**
     * Provision a key for <b>any</b> account.
     */
    @Nonnull
    public static TokenKey forAccount(final @Nonnull User user) {
        // There is no explicit check here, but a null account id still throws NullPointerException
        // in the constructor.
        return new TokenKey(user.getAccountId(), null);
    }

    /**
     * Provision a key for <b>any</b> account.
     */
    @Nonnull
    public static TokenKey forAccount(final @Nonnull String accountDirectedId) {
        return new TokenKey(Preconditions.checkNotNull(accountDirectedId, "accountDirectedId"), null);
    }

    @Nonnull
    private static User checkHasCurrentAccount(@Nonnull HouseholdInfo household) {
        // A missing user throws IllegalArgumentException, matching the contract of the forCurrent
        // methods.
        Preconditions.checkArgument(household.getCurrentUser().isPresent(),
                "The household must have a current user (account) to create this token key.");
        return household.getCurrentUser().get();
    }

    @Nonnull
    private static ProfileModel checkHasCurrentProfile(@Nonnull HouseholdInfo household) {
        Preconditions.checkArgument(household.getCurrentProfile().isPresent(),
                "The household must have a current profile to create this token key.");
        return household.getCurrentProfile().get();
    }

    /**
     * @param accountDirectedId Account to use when requesting the token. Cannot be null.
     * @param profileDirectedId Profile to use when requesting the token. Null if it is just for the account.
     * @see #forAccount(User)
     * @see #forProfile(String, String)
     */
    private TokenKey(@Nonnull String accountDirectedId, @Nullable String profileDirectedId) {
        this.mAccountDirectedId = Preconditions.checkNotNull(accountDirectedId, "accountDirectedId");
        this.mProfileDirectedId = profileDirectedId;
    }

    @Nonnull
    public String getAccountDirectedId() {
        return mAccountDirectedId;
    }

    @Nullable
    public String getProfileDirectedId() {
        return mProfileDirectedId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Comparing classes means a subclass instance never equals a TokenKey.
        if (o == null || getClass() != o.getClass()) return false;

        TokenKey tokenKey = (TokenKey) o;

        // Both ids take part, so an account key and a profile key for the same account are
        // different keys. hashCode uses the same two fields, keeping map lookups consistent.
        if (!Objects.equal(mAccountDirectedId, tokenKey.mAccountDirectedId)) {
            return false;
        }
        if (!Objects.equal(mProfileDirectedId, tokenKey.mProfileDirectedId)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mAccountDirectedId, mProfileDirectedId);
    }

    @Nonnull
    @Override
    public String toString() {
        // Directed ids go into logs only in masked form.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("account", DLog.maskString(mAccountDirectedId))
                .add("profile", DLog.maskString(mProfileDirectedId))
                .toString();
    }
}
