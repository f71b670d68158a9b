package com.amazon.avod.sdk.internal;

import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Tool for detecting Amazon Video packages installed on a device.
 */
public class AivPackageDetector {

    /**
     * AIV App naming variants: Should be checked in the given order to find the
     * installed AIV App package.
     */
    private static final String[] PACKAGE_NAMING_VARIANTS = {
            "com.amazon.avod",
            "com.amazon.avod.thirdpartyclient"
    };

    private final PackageManager mPackageManager;

    /**
     * Initializes the {@link AivPackageDetector}.
     *
     * @param packageManager
     *            a {@link PackageManager} instance
     */
    public AivPackageDetector(final PackageManager packageManager) {
        this.mPackageManager = packageManager;
    }

    /**
     * Gets the installed AIV App package name.
     *
     * @return the package name of the installed AIV App, null if it isn't installed
     */
    public String getAIVPackageName() {
        // The first installed variant wins, so a device with both packages reports the earlier
        // name.
        for (final String packInfo : PACKAGE_NAMING_VARIANTS) {
            try {
                // Only whether this throws matters; the returned package info is discarded.
                mPackageManager.getPackageInfo(packInfo, PackageManager.GET_ACTIVITIES);
                return packInfo;
            } catch (PackageManager.NameNotFoundException e) {
                // Not installed under this name; try the next variant.
            }
        }
        // Null when none of the variants is installed.
        return null;
    }

    /**
     * Checks if AIV is installed on user's device.
     * @return true if the AIV App is installed on the user's device, false otherwise.
     */
    public boolean checkForAIVInstallation() {
        String packageName = getAIVPackageName();
        if (packageName == null) {
            // This is only logged; callers get false and must handle the missing app themselves.
            Log.e("AmazonInstantVideoSDK", "AIV App could not be found");
        }
        return packageName != null;
    }
}
