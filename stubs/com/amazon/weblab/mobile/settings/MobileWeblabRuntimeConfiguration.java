// Stand-in for the weblab client's MobileWeblabRuntimeConfiguration
// (com.amazon.weblab.mobile.settings): where the client keeps its files and how it updates.
package com.amazon.weblab.mobile.settings;

public class MobileWeblabRuntimeConfiguration {
    private final String mDirectory;
    private MobileWeblabServiceEndpoint mEndpoint = MobileWeblabServiceEndpoint.PROD;
    private boolean mUpdateAtInitEnabled;

    public MobileWeblabRuntimeConfiguration(String directory) {
        mDirectory = directory;
    }

    public MobileWeblabServiceEndpoint getEndpoint() {
        return mEndpoint;
    }

    public void setEndpoint(MobileWeblabServiceEndpoint endpoint) {
        mEndpoint = endpoint;
    }

    public boolean isUpdateAtInitEnabled() {
        return mUpdateAtInitEnabled;
    }

    public void setUpdateAtInitEnabled(boolean enabled) {
        mUpdateAtInitEnabled = enabled;
    }
}
