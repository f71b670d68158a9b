// Stand-in for the Play install referrer library's ReferrerDetails (com.android.installreferrer.api).
package com.android.installreferrer.api;

public class ReferrerDetails {
    private final String mInstallReferrer;

    ReferrerDetails(String installReferrer) {
        mInstallReferrer = installReferrer;
    }

    public String getInstallReferrer() {
        return mInstallReferrer;
    }
}
