package com.amazon.avod.playback.metrics.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper functions for Metric reporting functionalities.
 */
public class MetricReportingUtils {
    /**
     * Returns the build name from the application meta-data, if the package has a version name.
     *
     * @param context the context to be used to look up package information
     * @return the build name, or null if it can't be found
     * @throws NullPointerException if {@code context} is null
     */
    @Nullable
    public static String getAvodBuildName(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        // A NameNotFoundException for the app's own package is swallowed, and the method returns
        // null.
        try {
            final PackageInfo appPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The build name is returned only when the package has a non-empty versionName and a
            // meta-data bundle. A missing "avod.build.name" key still yields null.
            if (!Strings.isNullOrEmpty(appPackageInfo.versionName) && appPackageInfo.applicationInfo.metaData != null) {
                return appPackageInfo.applicationInfo.metaData.getString("avod.build.name");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore.
        }
        return null;
    }

    /**
     * Returns the DCM program name from the application meta-data.
     *
     * @param context the context to be used to look up package information
     * @return name of the alternate program used to pivot dcm certification metrics, or null if it doesn't exist
     * @throws NullPointerException if {@code context} is null
     */
    @Nullable
    public static String getDcmProgramName(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        try {
            final PackageInfo appPackageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Unlike the build name, this does not require a versionName. Only the meta-data
            // bundle must exist.
            if (appPackageInfo.applicationInfo.metaData != null) {
                return appPackageInfo.applicationInfo.metaData.getString("dcm.program.name");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore.
        }
        return null;
    }
}
