package com.amazon.avod.identity;

import android.content.Context;
import android.content.pm.PackageManager;

import javax.annotation.Nonnull;

/**
 * Tells whether the grover APK, the helper that third-party devices get preinstalled with, is on
 * this device.
 */
final class GroverUtils {
    /**
     * The package the grover APK installs as.
     */
    static final String GROVER_PACKAGE_NAME = "com.amazon.avod.thirdpartyclient.grover";

    private GroverUtils() {
    }

    static boolean isGroverInstalled(@Nonnull final Context context) {
        try {
            context.getPackageManager().getPackageInfo(GROVER_PACKAGE_NAME, 0);
            return true;
        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
