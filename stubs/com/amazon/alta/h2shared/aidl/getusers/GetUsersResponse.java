// Stand-in for the household library's GetUsersResponse: the outcome of a household members query.
package com.amazon.alta.h2shared.aidl.getusers;

import com.amazon.alta.h2shared.models.AmazonUser;

import java.util.Collections;
import java.util.List;

/**
 * Null members become an empty list, so getHouseholdMembers never gives null.
 */
public class GetUsersResponse {
    private final boolean mSucceeded;
    private final List<AmazonUser> mHouseholdMembers;

    public GetUsersResponse(boolean succeeded, List<AmazonUser> householdMembers) {
        mSucceeded = succeeded;
        mHouseholdMembers = householdMembers == null ? Collections.<AmazonUser>emptyList() : householdMembers;
    }

    public boolean succeeded() {
        return mSucceeded;
    }

    public List<AmazonUser> getHouseholdMembers() {
        return mHouseholdMembers;
    }
}
