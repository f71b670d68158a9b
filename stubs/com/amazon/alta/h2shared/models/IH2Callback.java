// Stand-in for the household library's IH2Callback: the answers of household queries.
package com.amazon.alta.h2shared.models;

import com.amazon.alta.h2shared.aidl.getusers.GetUsersResponse;

public interface IH2Callback {
    interface IGetUsersCallback {
        void onResult(GetUsersResponse getUsersResponse);
    }
}
