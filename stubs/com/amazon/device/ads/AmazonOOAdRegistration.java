// Stand-in for the ads SDK's AmazonOOAdRegistration (com.amazon.device.ads): registers the app with
// the ad service. There is no ad service here; the registration settings are kept as given.
package com.amazon.device.ads;

import android.content.Context;

public final class AmazonOOAdRegistration {
    private static boolean sLoggingEnabled;
    private static String sAppName;
    private static String sAppKey;
    private static String sMarketplace;
    private static String sReferrer;
    private static boolean sRegistered;
    private static boolean sUserIdentified;

    private AmazonOOAdRegistration() {
    }

    public static synchronized void enableLogging(boolean enabled) {
        sLoggingEnabled = enabled;
    }

    public static synchronized void setAppName(String appName) {
        sAppName = appName;
    }

    public static synchronized void setAppKey(String appKey) {
        sAppKey = appKey;
    }

    public static synchronized void setAppDefinedMarketplace(String marketplace) {
        sMarketplace = marketplace;
    }

    public static synchronized void setReferrer(String referrer) {
        sReferrer = referrer;
    }

    public static synchronized String getReferrer() {
        return sReferrer;
    }

    public static synchronized void registerApp(Context context) {
        if (sAppKey == null) {
            throw new IllegalArgumentException("No app key set");
        }
        sRegistered = true;
    }

    public static synchronized boolean isRegistered() {
        return sRegistered;
    }

    public static synchronized void identifyAmazonUserUsingMAP() {
        sUserIdentified = true;
    }
}
