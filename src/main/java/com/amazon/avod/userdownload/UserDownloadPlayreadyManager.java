/*
 * Forwards license removal, refresh and status queries for downloaded content to the injected DRM
 * system. Around each call it adds argument checks, and it logs the DRM system's licensing
 * exceptions before turning them into LicenseQueryException. Each method is a single delegation,
 * so no state passes between calls beyond the two injected collaborators.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.qos.reporter.internal.StandaloneEventReporter;
import com.amazon.avod.threading.ThreadUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A class which handles removing, refreshing and querying user download licenses.
 */
@Singleton
public class UserDownloadPlayreadyManager implements DownloadLicenseManager {
    private final BaseDrmSystem mDrmSystem;
    private final StandaloneEventReporter mStandaloneReporter;

    /**
     * Names the standalone event reporter with a fresh random UUID, so each manager instance gets
     * a distinct reporter name.
     */
    @Inject
    public UserDownloadPlayreadyManager(@Nonnull final BaseDrmSystem drmSystem,
                                        @Nonnull QosEventReporterFactory eventReporterFactory) {
        this(drmSystem, eventReporterFactory.newStandaloneEventReporter(
                String.format("LicenseRefresh %s", UUID.randomUUID().toString())));
    }

    /**
     * Takes the reporter directly instead of building one from the factory; it is package-private,
     * so only code in this package can use it.
     */
    UserDownloadPlayreadyManager(@Nonnull final BaseDrmSystem drmSystem,
                                 @Nonnull final StandaloneEventReporter standaloneReporter) {
        mDrmSystem = drmSystem;
        mStandaloneReporter = standaloneReporter;
    }

    /**
     * A null downloadSessionId is passed through to the DRM system unchanged; the other three
     * arguments are required.
     */
    @Override
    public void removeLicense(@Nonnull final String drmAssetId, @Nullable String downloadSessionId,
                              @Nonnull DrmScheme drmScheme, @Nonnull RendererSchemeType rendererSchemeType) {
        Preconditions.checkNotNull(drmAssetId, "drmAssetId");
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");

        mDrmSystem.deleteLicense(drmAssetId, downloadSessionId, drmScheme, rendererSchemeType);
    }

    @Override
    public void refreshLicense(@Nonnull final DrmPersistenceInfo drmPersistenceInfo,
                               @Nonnull final String downloadSessionId) throws LicenseQueryException {
        Preconditions.checkNotNull(drmPersistenceInfo, "drmPersistenceInfo");
        Preconditions.checkNotNull(downloadSessionId, "downloadSessionId");

        // On failure, logs the content's ASIN and the exception's note, then rethrows the error
        // converted, so callers handle only LicenseQueryException.
        try {
            mDrmSystem.refreshLicense(drmPersistenceInfo, downloadSessionId);
        } catch (final DrmLicensingException e) {
            final String errorMessage = String.format("RefreshLicense error for %s %s",
                    drmPersistenceInfo.getAsin(), e.getNote());
            DLog.errorf("DWNLD %s : %s", errorMessage, e);
            throw e.toLicenseQueryException(errorMessage);
        }
    }

    @Override
    @Nonnull
    public Optional<DrmStoredRights> getLicenseState(@Nonnull final String drmAssetId) throws LicenseQueryException {
        DLog.enterf("DWNLD Querying drmAssetId %s", drmAssetId);
        // The id must be non-empty or IllegalArgumentException is thrown, and throwIfCalledFromUI
        // makes the lookup refuse to run on the UI thread.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(drmAssetId), "Bad drmAssetId argument");
        ThreadUtils.throwIfCalledFromUI();

        final DrmStoredRights drmStoredRights;
        try {
            drmStoredRights = mDrmSystem.getLicenseStatus(drmAssetId);
        } catch (final DrmLicensingException e) {
            final String errorMessage = String.format("GetLicenseState error for %s %s", drmAssetId, e.getNote());
            DLog.errorf("DWNLD %s : %s", errorMessage, e);
            throw e.toLicenseQueryException(errorMessage);
        }
        // A null result from the DRM system means no stored license, and it is reported as
        // Optional.absent() rather than as an error.
        if (drmStoredRights != null) {
            DLog.logf("DWNLD license status for drmAssetId %s : %s", drmAssetId, drmStoredRights);
            return Optional.of(drmStoredRights);
        }
        DLog.logf("DWNLD No license available for drmAssetId %s", drmAssetId);
        return Optional.absent();
    }

    @Override
    public boolean isLicensingEnabled() {
        return mDrmSystem.isLicensingEnabled(null, null);
    }

    @Override
    public void removeAllLicenses() {
        // Removes every stored license at once, not only those for one asset.
        mDrmSystem.deleteAllLicenses();
    }
}
