// Stand-in for the weblab client's MobileWeblabClientAttributes (com.amazon.weblab.mobile.settings):
// who the client is and which weblabs it knows, each with its default treatment.
package com.amazon.weblab.mobile.settings;

import java.util.HashMap;
import java.util.Map;

public class MobileWeblabClientAttributes {
    private final String mIdentifier;
    private final String mClientVersion;
    private final String mApplicationVersion;
    private final MobileWeblabOS mOs;
    private final String mOsVersion;
    private final Map<String, String> mWeblabs = new HashMap<>();

    public MobileWeblabClientAttributes(String identifier, String clientVersion, String applicationVersion,
                                        MobileWeblabOS os, String osVersion) {
        mIdentifier = identifier;
        mClientVersion = clientVersion;
        mApplicationVersion = applicationVersion;
        mOs = os;
        mOsVersion = osVersion;
    }

    public synchronized void addWeblab(String weblabName, String defaultTreatment) {
        mWeblabs.put(weblabName, defaultTreatment);
    }

    public synchronized Map<String, String> getWeblabs() {
        return new HashMap<>(mWeblabs);
    }
}
