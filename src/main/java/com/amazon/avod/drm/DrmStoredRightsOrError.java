package com.amazon.avod.drm;

import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.media.framework.error.LicenseError;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The rights of a stored licence, or the licence error (with its message) that stood in the way
 * of reading them.
 */
public class DrmStoredRightsOrError {
    private final DrmStoredRights mDrmStoredRights;
    private final LicenseError mLicenseError;
    private final String mErrorMessage;

    public DrmStoredRightsOrError(@Nonnull final DrmStoredRights drmStoredRights) {
        mDrmStoredRights = Preconditions.checkNotNull(drmStoredRights, "drmStoredRights");
        mLicenseError = null;
        mErrorMessage = null;
    }

    public DrmStoredRightsOrError(@Nonnull final LicenseError licenseError, @Nullable final String errorMessage) {
        mDrmStoredRights = null;
        mLicenseError = Preconditions.checkNotNull(licenseError, "licenseError");
        mErrorMessage = errorMessage;
    }

    public boolean hasError() {
        return mLicenseError != null;
    }

    /**
     * @return the rights; null when {@link #hasError()}
     */
    @Nullable
    public DrmStoredRights getDrmStoredRights() {
        return mDrmStoredRights;
    }

    @Nullable
    public LicenseError getLicenseError() {
        return mLicenseError;
    }

    @Nullable
    public String getErrorMessage() {
        return mErrorMessage;
    }
}
