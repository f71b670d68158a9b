// Stand-in for the household library's H2HouseholdManager. There is no household service here: the
// household is the accounts registered with the sign-in stand-in. The device's primary account is
// the adult on the owner's Android profile (0); each other account is a child on its own profile
// (10, 11, ... in id order). Answers come on a background thread, as from the service.
package com.amazon.alta.h2contracts.api;

import android.content.Context;
import android.os.Bundle;

import com.amazon.alta.h2shared.aidl.getusers.GetUsersResponse;
import com.amazon.alta.h2shared.models.AmazonUser;
import com.amazon.alta.h2shared.models.HouseholdRole;
import com.amazon.alta.h2shared.models.IH2Callback;
import com.amazon.alta.h2shared.models.UserState;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MultipleAccountManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class H2HouseholdManager {
    private static final int OWNER_ANDROID_ID = 0;
    private static final int FIRST_SECONDARY_ANDROID_ID = 10;

    private final Context mContext;

    public H2HouseholdManager(Context context) {
        mContext = context;
    }

    public void getUsers(final UserState userState, final Bundle options, final IH2Callback.IGetUsersCallback callback) {
        new Thread(() -> callback.onResult(new GetUsersResponse(true, members())), "H2HouseholdManager").start();
    }

    private List<AmazonUser> members() {
        String primary = new MultipleAccountManager(mContext)
                .getAccountForMapping(new MultipleAccountManager.PrimaryUserMappingType());
        List<AmazonUser> members = new ArrayList<>();
        int nextAndroidId = FIRST_SECONDARY_ANDROID_ID;
        for (String directedId : new TreeSet<>(new MAPAccountManager(mContext).getAccounts())) {
            if (directedId.equals(primary)) {
                members.add(new AmazonUser(directedId, OWNER_ANDROID_ID, HouseholdRole.ADULT));
            } else {
                members.add(new AmazonUser(directedId, nextAndroidId++, HouseholdRole.CHILD));
            }
        }
        return members;
    }
}
