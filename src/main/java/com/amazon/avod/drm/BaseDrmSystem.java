package com.amazon.avod.drm;

import com.amazon.avod.drm.db.DrmPersistence;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.drm.db.DrmStoredRightsWithId;
import com.amazon.avod.drm.event.LicenseAcquisitionEventReporter;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.ResetObserver;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Playback-side callers in this package call initializePlayback before consuming a download right
 * and call shutdownPlayback on teardown. DrmDecryptionContext passes its encryption header in the
 * propertyId position of shutdownPlayback. On a repair it calls acquireLicense with
 * isOfflinePassive set to true and ignores the returned rights. DrmLicenseCleaner calls
 * deleteAllLicenses from an executor thread when app data was cleared or the device owner is
 * invalidated. acquireLicense and refreshLicense never return null. getLicenseStatus may return
 * null.
 */
public interface BaseDrmSystem {
    /**
     * Initializes the DRM system with the persistence instance that should be used.
     */
    void initialize(@Nonnull DrmPersistence persistence);

    /**
     * Acquire a license for the titleId specified.
     */
    @Nonnull
    DrmStoredRightsWithId acquireLicense(@Nonnull String titleId, @Nonnull String encryptionHeader, @Nonnull String accountId,
        @Nonnull DrmScheme drmScheme, @Nonnull RendererSchemeType rendererSchemeType,
        @Nonnull ConsumptionType desiredConsumptionType, @Nonnull ContentType contentType,
        @Nonnull LicenseAcquisitionEventReporter reporter, boolean isOfflineKeysSupported,
        @Nullable String activeLicenseId, boolean isOfflinePassive, @Nullable String consumptionId,
        @Nullable String playbackToken) throws DrmLicensingException;

    /**
     * Deletes any expired licenses.
     */
    void deleteExpiredLicenses();

    /**
     * Deletes all licenses.
     */
    void deleteAllLicenses();

    /**
     * Refreshes the licenses.
     */
    void refreshLicenses(@Nonnull List<String> activeTitleIds) throws DrmLicensingException;

    /**
     * Refreshes a license.
     *
     * @param persistenceInfo the DrmPersistenceInfo about the license to refresh
     */
    @Nonnull
    DrmStoredRights refreshLicense(@Nonnull DrmPersistenceInfo persistenceInfo, @Nullable String consumptionId)
        throws DrmLicensingException;
    
    /**
     * Removes a license.
     */
    void deleteLicense(@Nonnull String titleId, @Nullable String propertyId, @Nonnull DrmScheme drmScheme, @Nonnull RendererSchemeType rendererSchemeType);

    /**
     * Get the current status of the license.
     */
    @Nullable
    DrmStoredRights getLicenseStatus(@Nonnull String titleId) throws DrmLicensingException;

    /**
     * Initialize playback of a piece of content that has already been acquired.
     */
    void initializePlayback(@Nonnull DrmScheme drmScheme, @Nonnull RendererSchemeType rendererSchemeType) throws DrmLicensingException;

    /**
     * Shutdown playback of a piece of content.
     */
    void shutdownPlayback(@Nonnull String titleId, @Nonnull String propertyId, @Nonnull ConsumptionType consumptionType,
        @Nonnull DrmScheme drmScheme, @Nonnull RendererSchemeType rendererSchemeType);

    /**
     * Shutdown DRM session for the scheme specified in renderer settings.
     */
    boolean shutdownDrmSession(@Nonnull DrmScheme drmScheme, @Nonnull RendererSchemeType rendererSchemeType);

    /**
     * Handles a MediaException that may call for resetting the DRM agent.
     */
    @Nonnull
    MediaException handlePossibleAutoResetException(@Nonnull MediaException mediaException);

    /**
     * Adds an observer for reset.
     *
     * @param observer The observer.
     */
    void addResetObserver(ResetObserver observer);

    /**
     * Determines whether licensing is enabled.
     */
    boolean isLicensingEnabled(@Nullable DrmScheme drmScheme,
        @Nullable RendererSchemeType rendererSchemeType);
}
