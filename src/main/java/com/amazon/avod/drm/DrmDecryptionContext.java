/*
 * Wraps a DRM system for one playback. initialize opens playback for the configured scheme and
 * renderer and, for downloaded content, consumes a download right; shutdown closes that playback.
 * When initialization fails because the PlayReady license is missing and a data connection exists,
 * the repair path shuts down if needed, reacquires the license for the current user and
 * reinitializes. mIsInitialized records whether initialize has completed, so reacquisition can
 * restore the prior state. Any other failure is rethrown to the caller.
 */
package com.amazon.avod.drm;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.drm.event.DefaultLicenseAcquisitionEventReporter;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.filter.DownloadFilterFactory;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Applies DRM-specific initialization and teardown for Playback and other activities that require
 * a valid DRM License or DRM session.
 */
class DrmDecryptionContext implements DecryptionContext {
    private final ConsumptionType mConsumptionType;
    private final VideoSpecification mVideoSpecification;
    private final String mEncryptionHeader;
    private final DrmScheme mDrmScheme;
    private final RendererSchemeType mRendererSchemeType;
    private final BaseDrmSystem mBaseDrmSystem;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final AndroidIdentity mIdentity;
    private final UserDownloadManager mUserDownloadManager;
    private final DownloadFilterFactory mDownloadFilterFactory;
    /**
     * Nullable; reacquisition passes it to acquireLicense as the active license id.
     */
    @Nullable
    private final String mOfflineKeyId;
    /**
     * Reacquisition passes it as the isOfflineKeysSupported argument of acquireLicense.
     */
    private final boolean mIsDash;
    /**
     * Nullable; when it is absent, reacquisition sends a null consumption id.
     */
    @Nullable
    private final ContentSession mContentSession;

    /**
     * Set only after every step of initialize has run, and cleared by shutdown; reacquireLicense
     * reads it to decide whether to tear down and restore playback around the license request.
     */
    private boolean mIsInitialized = false;

    /**
     * Constructor taking all dependencies explicitly.
     */
    protected DrmDecryptionContext(@Nonnull final BaseDrmSystem baseDrmSystem,
                                   @Nonnull final ConsumptionType consumptionType,
                                   @Nonnull final VideoSpecification videoSpecification,
                                   @Nonnull final NetworkConnectionManager networkConnectionManager,
                                   @Nonnull final String encryptionHeader,
                                   @Nonnull final AndroidIdentity identity,
                                   @Nonnull final UserDownloadManager userDownloadManager,
                                   @Nonnull final DownloadFilterFactory downloadFilterFactory,
                                   @Nullable final String offlineKeyId,
                                   final boolean isDash,
                                   @Nonnull final DrmScheme drmScheme,
                                   @Nonnull final RendererSchemeType rendererSchemeType,
                                   @Nullable final ContentSession contentSession) {
        // Every dependency except the offline key id and the content session is required; a null
        // one fails here with a NullPointerException naming it.
        mBaseDrmSystem = Preconditions.checkNotNull(baseDrmSystem, "baseDrmSystem");
        mConsumptionType = Preconditions.checkNotNull(consumptionType, "consumptionType");
        mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mEncryptionHeader = Preconditions.checkNotNull(encryptionHeader, "encryptionHeader");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "userDownloadManager");
        mDownloadFilterFactory = Preconditions.checkNotNull(downloadFilterFactory, "downloadFilterFactory");
        mOfflineKeyId = offlineKeyId;
        mIsDash = isDash;
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        mRendererSchemeType = Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");
        mContentSession = contentSession;
    }

    /**
     * Constructor using the shared default dependencies.
     */
    public DrmDecryptionContext(@Nonnull final BaseDrmSystem baseDrmSystem,
                                @Nonnull final ConsumptionType consumptionType,
                                @Nonnull final VideoSpecification videoSpecification,
                                @Nonnull final String encryptionHeader,
                                @Nullable final String offlineKeyId,
                                final boolean isDash,
                                @Nonnull final DrmScheme drmScheme,
                                @Nonnull final RendererSchemeType rendererSchemeType,
                                @Nullable final ContentSession contentSession) {
        // Takes the connection manager, identity, download manager and filter factory from their
        // process-wide singletons.
        this(baseDrmSystem,
                consumptionType,
                videoSpecification,
                NetworkConnectionManager.getInstance(),
                encryptionHeader,
                MediaSystem.getInstance().getIdentity(),
                UserDownloadManager.getInstance(),
                DownloadFilterFactory.getInstance(),
                offlineKeyId,
                isDash,
                drmScheme,
                rendererSchemeType,
                contentSession);
    }

    @Override
    public void initialize() throws MediaException {
        // Playback is opened before any download right is consumed, so if this throws, no right is
        // used and mIsInitialized stays false.
        mBaseDrmSystem.initializePlayback(mDrmScheme, mRendererSchemeType);

        // Only downloaded content consumes a right; streaming goes straight to marking the context
        // initialized.
        if (mConsumptionType == ConsumptionType.Download) {
            // Finds this title's download among those visible to the household's current user; the
            // Optional user is handed to the filter as is.
            final Optional<UserDownload> userDownload =
                    mUserDownloadManager.getDownloadForAsin(mVideoSpecification.getTitleId(),
                            mDownloadFilterFactory.visibleDownloadsForUser(mIdentity.getHouseholdInfo().getCurrentUser()));
            // With no matching download, no right is consumed and initialization still succeeds.
            if (userDownload.isPresent()) {
                mUserDownloadManager.consumeRightIfNeeded(userDownload.get());
            }
        }

        mIsInitialized = true;
    }

    @Override
    public void shutdown() {
        // The encryption header is passed as the propertyId argument of shutdownPlayback.
        mBaseDrmSystem.shutdownPlayback(mVideoSpecification.getTitleId(), mEncryptionHeader, mConsumptionType,
                mDrmScheme, mRendererSchemeType);
        mIsInitialized = false;
    }

    /**
     * Applies playback-specific repair logic to resolve failures during DRM initialization.
     *
     * @param e Decryption initialization failure exception
     * @throws com.amazon.avod.media.framework.error.MediaException if the failure cannot be repaired
     */
    @Override
    public void repairDecryptionInitializationFailure(final MediaException e) throws MediaException  {
        // Only a PlayReady license-not-found error is repaired, and only while a data connection
        // exists, because the license must be fetched again. Any other code, or no connection,
        // falls through to the rethrow.
        if (e.getErrorCode().getExternalCode() == DrmErrorCode.PLAYREADY_LICENSENOTFOUND) {
            if (mNetworkConnectionManager.hasDataConnection()) {
                DLog.warnf("Expected license for %s was missing! Reacquiring.", mVideoSpecification.getTitleId());
                reacquireLicense();
                // Returning normally means the failure counts as repaired; exceptions from
                // reacquireLicense propagate to the caller instead.
                return;
            }
        }

        // Rethrows the original exception unchanged, so the caller sees the initial failure.
        throw e;
    }

    @Override
    @Nonnull
    public DrmScheme getDrmScheme() {
        return mDrmScheme;
    }

    /**
     * Example: if initialize had completed, the sequence is shutdown, then acquireLicense, then
     * initialize, leaving mIsInitialized true; if it had not, only acquireLicense runs and the
     * flag stays false.
     */
    private void reacquireLicense() throws MediaException {
        boolean wasInitialized = mIsInitialized;

        if (wasInitialized) {
            // Prepare for re-acquisition
            shutdown();
        }

        final Optional<User> maybeUser = mIdentity.getHouseholdInfo().getCurrentUser();
        final boolean absentUser = !maybeUser.isPresent();

        // If this weak check returns, an absent user means acquisition is skipped, while playback
        // is still restored below without a new license.
        Preconditions2.checkStateWeakly(maybeUser.isPresent(),
                "Current user is absent not acquiring missing license");

        if (!absentUser) {
            // Argument order matters: mIsDash fills isOfflineKeysSupported, mOfflineKeyId fills
            // the active license id, and true marks the request as offline-passive. The returned
            // rights are not used.
            mBaseDrmSystem.acquireLicense(mVideoSpecification.getTitleId(), mEncryptionHeader,
                    maybeUser.get().getAccountId(),
                    mDrmScheme,
                    mRendererSchemeType,
                    mConsumptionType,
                    mVideoSpecification.getContentType(),
                    DefaultLicenseAcquisitionEventReporter.INSTANCE,
                    mIsDash,
                    mOfflineKeyId,
                    true,
                    mContentSession != null ? mContentSession.getConsumptionId() : null,
                    mVideoSpecification.getPlaybackToken());
        }

        // Restores playback only if it was running before; if initialize throws again, that
        // exception propagates out of the repair.
        if (wasInitialized) {
            initialize();
        }
    }
}
