package com.amazon.avod.service.charon;

import com.amazon.av.clientdownloadservice.OwnerApplicationType;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Static mapping from Android package names to Charon API values. The class cannot be
 * instantiated.
 */
public class CharonTypes
{
    private CharonTypes() { }

    /**
     * Converts the package name of a package to the corresponding value in the Charon API
     * <code>OwnerApplicationType</code>. Unrecognized packages map to
     * <code>UNKNOWN_ANDROID</code>.
     *
     * @param packageName The package name to be converted.
     * @return An <code>OwnerApplicationType</code> enum value.
     */
    @Nonnull
    public static OwnerApplicationType toOwnerApplication(@Nonnull final String packageName)
    {
        Preconditions.checkNotNull(packageName, "packageName");

        // The checks run in this order, so a package that matches more than one check gets the
        // first match.
        if (AppUidManager.isAIVPackageUnchecked(packageName)) {
            return OwnerApplicationType.DEFAULT_ANDROID;
        } else if (AppUidManager.isFreetimePackage(packageName)) {
            return OwnerApplicationType.KFT_ANDROID;
        } else if (AppUidManager.isPVVRPackage(packageName)) {
            return OwnerApplicationType.PVVR_ANDROID;
        } else if (AppUidManager.isReadyNowPackage(packageName)) {
            return OwnerApplicationType.READY_NOW_ANDROID;
        } else {
            // An unrecognized package is reported through failWeakly and still maps to
            // UNKNOWN_ANDROID rather than throwing.
            Preconditions2.failWeakly("Unrecognized package name: %s", packageName);
            return OwnerApplicationType.UNKNOWN_ANDROID;
        }
    }
}
