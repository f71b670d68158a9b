package com.amazon.avod.core;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;

/**
 * global settings
 */
public class Framework {
    /**
     * volatile, so once one thread enables debug configuration, other threads see the flag.
     */
    private static volatile boolean sIsDebugConfigurationEnabled = false;

    /**
     * Holds only static settings and is never instantiated.
     */
    private Framework() {

    }

    /**
     * enables configuration settings that are typically only allowed by DEBUG flavors of the APK
     */
    public static void enableDebugConfiguration() {
        DLog.logf("Enabling debug configuration settings: this should only occur on DEBUG flavor APKs");
        sIsDebugConfigurationEnabled = true;
        Throwables2.setDebugBuild(true);
        DLog.setStripSensitiveData(false);
    }

    /**
     * @return true if debug configuration settings are enabled, else false
     */
    public static boolean isDebugConfigurationEnabled() {
        return sIsDebugConfigurationEnabled;
    }

    /**
     * sets up the logging configuration for use in test code.  This does several things:
     * <ul>
     *     <li>sends all DLog output to System.out</li>
     *     <li>disables Sensitive Data stripping</li>
     *     <li>enables Throwables2 logging suppression</li>
     * </ul>
     */
    public static void setupTestLogging() {
        DLog.setOutputChannel(DLog.SYSTEM_OUT);
        DLog.setStripSensitiveData(false);
        Throwables2.setSuppressLogging(true);
    }

    /**
     * resets the logging configuration to its default values.
     *
     * The primary use for this method is to restore DLog/Throwable2 to defaults after using
     * {@link #setupTestLogging()}
     */
    public static void resetTestLogging() {
        // Restores DLog and Throwables2 only. The debug configuration flag is left as it was.
        DLog.resetToDefaults();
        Throwables2.resetToDefaults();
    }
}
