package com.amazon.avod.playback.core;

import com.amazon.avod.playback.util.DLog;
import com.amazon.avod.playback.util.Throwables2;

/**
 * Holds the framework-wide debug configuration setting.
 */
public class Framework {

    private Framework() {}

    /**
     * Access to some developer-oriented options (primarily logging/debug content) are governed by
     * this setting. This can only be called on DEBUG flavored APKs
     */
    public static void enableDebugConfiguration() {
        DLog.logf("Enabling debug configuration settings: this should only occur on DEBUG flavor APKs");
        // Once set, nothing in this class resets it.
        Framework.sIsDebugConfigurationEnabled = true;

        Throwables2.setDebugBuild(true);
        // From here on, logs keep sensitive data.
        DLog.setStripSensitiveData(false);
    }

    /**
     * Returns whether debugging settings are enabled. See {@link #enableDebugConfiguration()} for more information
     */
    public static boolean isDebugConfigurationEnabled() {
        return sIsDebugConfigurationEnabled;
    }

    /**
     * Volatile so a value set on one thread is seen by readers on other threads.
     */
    private static volatile boolean sIsDebugConfigurationEnabled = false;
}
