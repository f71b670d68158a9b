package com.amazon.avod.download;

import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.media.MediaApi;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Accessor interface for DRM license state and management.
 */
@MediaApi
@Deprecated
public interface DownloadLicenseManager {

    /**
     * Remove all of the DRM licenses.
     */
    public abstract void removeAllLicenses();

    /**
     * Remove the DRM licenses for the given content.
     * @param titleId The content ID.
     * @param deviceId The device ID.
     * @param drmScheme The DrmScheme.
     * @param rendererSchemeType The RendererSchemeType.
     */
    public abstract void removeLicense(
            @Nonnull String                      titleId,
                       @Nullable String          deviceId,
            @Nonnull DrmScheme                   drmScheme,
            @Nonnull RendererSchemeType          rendererSchemeType);

    /**
     * Refresh the DRM license for the given content.
     * @param drmPersistenceInfo The DrmPersistenceInfo.
     * @param assetId The asset ID.
     * @throws LicenseQueryException A problem occurred querying the license.
     */
    public abstract void refreshLicense(
            @Nonnull DrmPersistenceInfo drmPersistenceInfo,
            @Nonnull String            assetId) throws LicenseQueryException;

    /**
     * Get the license state for the given ASIN.
     * @param asin The ASIN to query.
     * @return The DrmStoredRights returned.
     * @throws LicenseQueryException An error occurred querying the license.
     */
    @Nonnull
    public abstract Optional<DrmStoredRights> getLicenseState(@Nonnull String asin)
            throws LicenseQueryException;

    /**
     * Tells callers whether licensing is enabled. Nothing in this interface ties the other methods
     * to this flag.
     */
    public abstract boolean isLicensingEnabled();
}
