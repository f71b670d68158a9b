/*
 * Matches user downloads whose owning app package name equals the name given at construction.
 * apply delegates to isSamePackage, which subclasses can reuse or override.
 */
package com.amazon.avod.sdk;

import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Filter UserDownloads based on owning application package name.
 */
public class OwningAppFilter extends UserDownloadFilter {

    private final String mOwningAppPackageName;

    /**
     * @param owningAppPackageName
     *            of the download to be matched
     */
    public OwningAppFilter(final String owningAppPackageName) {
        mOwningAppPackageName = owningAppPackageName;
    }

    @Override
    public boolean apply(@Nonnull final UserDownload userDownload) {
        return isSamePackage(userDownload);
    }

    protected boolean isSamePackage(@Nonnull final UserDownload userDownload) {
        Preconditions.checkNotNull(userDownload, "download");

        // Equality is tested on the stored name, so a null name given to the constructor throws
        // here, while a null name on the download simply fails the match.
        return mOwningAppPackageName.equals(userDownload.getOwningAppPackageName());
    }
}
