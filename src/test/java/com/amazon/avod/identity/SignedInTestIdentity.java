package com.amazon.avod.identity;

import com.google.common.collect.ImmutableMap;

/**
 * For tests: an initialized identity whose household has one signed-in adult, without reaching the
 * sign-in service.
 */
public class SignedInTestIdentity extends Identity {
    public static final String ACCOUNT_ID = "amzn1.account.TESTACCOUNT";

    private final HouseholdInfo mHouseholdInfo;

    public SignedInTestIdentity() {
        mHouseholdInfo = signedInHousehold();
    }

    /** A household with one signed-in adult, {@link #ACCOUNT_ID}, and profiles turned off. */
    public static HouseholdInfo signedInHousehold() {
        final User user = new User(User.Role.ADULT, ACCOUNT_ID, 0);
        return new HouseholdInfo(
                new Users(user, user, user, ImmutableMap.of(ACCOUNT_ID, user), new Users.MarketplaceInfo(null, null)),
                Profiles.Factory.UNAVAILABLE_FEATURE_TURNED_OFF, VideoRegion.NOT_RETRIEVED);
    }

    @Override
    public void waitOnInitializationUninterruptibly() {
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public HouseholdInfo getHouseholdInfo() {
        return mHouseholdInfo;
    }
}
