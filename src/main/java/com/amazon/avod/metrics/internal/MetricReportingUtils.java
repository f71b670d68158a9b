package com.amazon.avod.metrics.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * To facilitate easy reporting of metrics, this class encapsulates convenience methods when
 * specifying values needed for metric reporting that are static throughout the lifecycle 
 * of the system.
 *
 */
public class MetricReportingUtils {

    /**
     * @param context Android context used to lookup of current app package info which includes
     * the 'avod.build.name' metadata field.
     * @return The name string of the Release build if 'avod.build.name' metadata field present, Null otherwise.
     */
    @Nullable
    public static String getAvodBuildName(@Nonnull final Context context) {
        // A null context throws here at once instead of being read as a missing field and
        // returning null.
        Preconditions.checkNotNull(context, "context");
        try {
            // GET_META_DATA is needed; without it applicationInfo.metaData stays null and this
            // method would always return null.
            PackageInfo appPackage = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The build name is read only when versionName is non-empty, so a package with no
            // version name returns null even if the field is set.
            if ((!Strings.isNullOrEmpty(appPackage.versionName) 
            		&& null != appPackage.applicationInfo.metaData)) {
                return appPackage.applicationInfo.metaData.getString("avod.build.name");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Reached when the package lookup fails or no metadata bundle exists. An absent key
        // instead yields null from getString above.
        return null;
    }

    /**
     * DcmProgram name populated in application metadata
     * @param context Android context used to lookup of current app package info which includes
     * the 'dcm.program.name' metadata field.
     * @return The DCM program name if 'dcm.program.name' metadata field present, Null otherwise.
     */
    @Nullable
    public static String getDcmProgramName(@Nonnull final Context context){
        Preconditions.checkNotNull(context, "context");
        try {
            final PackageInfo appPackage = context.getPackageManager().getPackageInfo(context.getPackageName(), 
            		PackageManager.GET_META_DATA);
            // Unlike getAvodBuildName, no versionName check applies here; only the metadata bundle
            // has to exist.
            if (null != appPackage.applicationInfo.metaData){
                return appPackage.applicationInfo.metaData.getString("dcm.program.name");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }
}
