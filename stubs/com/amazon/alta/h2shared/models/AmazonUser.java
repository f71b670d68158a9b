// Stand-in for the household library's AmazonUser: one household member, with the Android user
// profile it is bound to and its role.
package com.amazon.alta.h2shared.models;

public class AmazonUser {
    private final String mDirectedId;
    private final Integer mAndroidId;
    private final HouseholdRole mRole;

    public AmazonUser(String directedId, Integer androidId, HouseholdRole role) {
        mDirectedId = directedId;
        mAndroidId = androidId;
        mRole = role;
    }

    public String getDirectedId() {
        return mDirectedId;
    }

    public Integer getAndroidId() {
        return mAndroidId;
    }

    public HouseholdRole getRole() {
        return mRole;
    }
}
