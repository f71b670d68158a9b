// Stand-in for the Play install referrer library's InstallReferrerClient (an AAR, so not on the
// class path). There is no Play Store here: the client answers SERVICE_UNAVAILABLE unless a
// referrer was set with setInstallReferrer, which it then hands out.
package com.android.installreferrer.api;

import android.content.Context;

public class InstallReferrerClient {
    private static volatile String sInstallReferrer;
    private boolean mConnected;

    private InstallReferrerClient() {
    }

    /** The referrer the (absent) store recorded for this install; null for none. */
    public static void setInstallReferrer(String installReferrer) {
        sInstallReferrer = installReferrer;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        mConnected = sInstallReferrer != null;
        listener.onInstallReferrerSetupFinished(mConnected
                ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
    }

    public ReferrerDetails getInstallReferrer() {
        if (!mConnected) {
            throw new IllegalStateException("Not connected");
        }
        return new ReferrerDetails(sInstallReferrer);
    }

    public void endConnection() {
        mConnected = false;
    }

    public boolean isReady() {
        return mConnected;
    }

    public static final class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public static final class InstallReferrerResponse {
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int OK = 0;
        public static final int FEATURE_NOT_SUPPORTED = 2;

        private InstallReferrerResponse() {
        }
    }
}
