package com.amazon.avod.drm.playready;

import static com.amazon.avod.util.Preconditions2.checkNonNegative;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.drm.DrmStoredRightsOrError;
import com.amazon.avod.drm.autorecovery.DrmAutoRecoveryManager;
import com.amazon.avod.drm.db.DrmPersistence;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.drm.db.DrmStoredRightsWithId;
import com.amazon.avod.drm.event.DefaultLicenseAcquisitionEventReporter;
import com.amazon.avod.drm.event.LicenseAcquisitionEventReporter;
import com.amazon.avod.drm.widevine.WidevineHeader;
import com.amazon.avod.drm.widevine.WidevineLicenseResponse;
import com.amazon.avod.drm.widevine.WidevineLicensingService;
import com.amazon.avod.drm.widevine.WidevineRightsParser;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.config.LicensingConfig;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.playback.support.ResetObserver;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.service.BoltHttpCaller;
import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.amazon.bolthttp.BoltException;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONObject;

/**
 * An implementation of the {@link BaseDrmSystem}.
 */
@Singleton
public class DrmSystemImpl implements BaseDrmSystem, ResetObserver {
    /**
     * Profiler marker names. The first two bracket the network call and the response processing in
     * both license request paths, and the third brackets the store read in
     * getAndSynchronizeLicense.
     */
    public static final String DRM_GET_LICENSE_RESPONSE = "drmGetLicenseResponse";
    public static final String DRM_PROCESS_LICENSE_RESPONSE = "drmProcessLicenseResponse";
    public static final String DRM_GET_LICENSE_FROM_STORE = "drmGetLicenseFromStore";

    /**
     * Maps a DRM scheme and renderer type to a renderer scheme whose DrmFramework performs every
     * license store operation in this class.
     */
    private final RendererSchemeController mRendererSchemeController;

    /**
     * Released by initialize once mDrmPersistence is set; callers that wait on it block until
     * then.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * Lock that serializes every read and write of the license store and the persistence,
     * including the work submitted to the executor by deleteLicense and notifyReset.
     */
    private final Object mDrmStateMutex = new Object();

    private final DrmAutoRecoveryManager mAutoRecoveryManager;
    /**
     * Runs deleteLicense removals and notifyReset reacquisitions away from the calling thread; the
     * submitted tasks still take mDrmStateMutex.
     */
    private final ExecutorService mExecutorService;
    private final PlayReadyLicensingService mPlayReadyLicensingService;
    private final WidevineLicensingService mWidevineLicensingService;
    private final MediaProfiler mMediaProfiler;
    private final AndroidIdentity mIdentity;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final LicensingConfig mLicensingConfig;

    /**
     * Not final because initialize assigns it after construction; it stays null until then, which
     * is why the methods that read it wait on the latch first.
     */
    private DrmPersistence mDrmPersistence;

    /**
     * Injected constructor: builds the auto-recovery manager around the default DrmFramework,
     * obtained by passing null for both scheme and renderer type, and takes identity, network
     * state and licensing config from their shared singletons.
     */
    @Inject
    public DrmSystemImpl(final RendererSchemeController rendererSchemeController,
                  final EventReporterFactory eventReporterFactory,
                  final ExecutorService drmExecutorService,
                  final PlayReadyLicensingService playReadyLicensingService,
                  final WidevineLicensingService widevineLicensingService,
                  final MediaProfiler mediaProfiler) {
        this(rendererSchemeController,
                new DrmAutoRecoveryManager(
                    rendererSchemeController.getRendererScheme(null, null).getDrmFramework(), eventReporterFactory),
                drmExecutorService,
                playReadyLicensingService,
                widevineLicensingService,
                mediaProfiler,
                MediaSystemSharedDependencies.getInstance().getIdentity(),
                NetworkConnectionManager.getInstance(),
                LicensingConfig.getInstance());
    }

    /**
     * Constructor that receives every collaborator directly instead of building the recovery
     * manager and fetching singletons.
     */
    DrmSystemImpl(@Nonnull final RendererSchemeController rendererSchemeController,
                  @Nonnull final DrmAutoRecoveryManager autoRecoveryManager,
                  @Nonnull final ExecutorService executorService,
                  @Nonnull final PlayReadyLicensingService playReadyLicensingService,
                  @Nonnull final WidevineLicensingService widevineLicensingService,
                  @Nonnull final MediaProfiler profiler,
                  @Nonnull final AndroidIdentity identity,
                  @Nonnull final NetworkConnectionManager networkConnectionManager,
                  @Nonnull final LicensingConfig licensingConfig) {
        mRendererSchemeController = checkNotNull(rendererSchemeController, "rendererSchemeController");
        mAutoRecoveryManager = autoRecoveryManager;
        mExecutorService = executorService;
        mPlayReadyLicensingService = playReadyLicensingService;
        mWidevineLicensingService = widevineLicensingService;
        mMediaProfiler = profiler;
        mIdentity = identity;
        mNetworkConnectionManager = networkConnectionManager;
        mLicensingConfig = checkNotNull(licensingConfig, "licensingConfig");

        // Registers this instance and both licensing services with the recovery manager, so a
        // reset reaches all three; this instance reacts in notifyReset by queueing a reacquisition
        // of all persisted licenses.
        mAutoRecoveryManager.addResetObserver(this);
        mAutoRecoveryManager.addResetObserver(mPlayReadyLicensingService);
        mAutoRecoveryManager.addResetObserver(mWidevineLicensingService);
    }

    /**
     * Resolves the DrmFramework for a scheme and renderer type. deleteAllLicenses and
     * deleteExpiredLicenses pass null for both to get the controller's default framework.
     */
    @Nonnull
    private DrmFramework getDrmFramework(@Nullable final DrmScheme drmScheme,
                                         @Nullable final RendererSchemeType rendererSchemeType) {
        return mRendererSchemeController.getRendererScheme(rendererSchemeType, drmScheme).getDrmFramework();
    }

    /**
     * Makes sure a usable license exists for the asset and returns its rights together with the
     * offline key ID in effect. For downloads the first persisted DrmRecord overrides the
     * requested scheme, renderer type and offline key ID. A network request is made when the store
     * read reports an error, the download record is missing or expiring, or a second license is
     * needed. Downloads and second-license requests then write the store state to persistence.
     * Failures are reported to the event reporter and rethrown, and network failures while offline
     * are rewritten as offline-expired or offline-missing errors.
     */
    @Nonnull
    @Override
    public DrmStoredRightsWithId acquireLicense(@Nonnull final String titleId,
                               @Nonnull final String drmAssetId,
                               @Nonnull final String ownerId,
                               @Nonnull final DrmScheme drmScheme,
                               @Nonnull final RendererSchemeType drmRendererSchemeType,
                               @Nonnull final ConsumptionType consumptionType,
                               @Nonnull final ContentType contentType,
                               @Nonnull final LicenseAcquisitionEventReporter licenseAcquisitionEventReporter,
                               final boolean isDash,
                               @Nullable final String offlineKeyIdHint,
                               final boolean shouldBypassDrmFramework,
                               @Nullable final String consumptionId,
                               @Nullable final String playbackToken)
                               throws DrmLicensingException {
        // These checks throw IllegalArgumentException or NullPointerException, which the
        // DrmLicensingException catch below does not handle, so invalid arguments bypass the error
        // reporting there.
        checkArgument(!Strings.isNullOrEmpty(titleId), "Null or empty titleId");
        checkArgument(!Strings.isNullOrEmpty(drmAssetId), "Null or empty encryption header");
        checkNotNull(consumptionType, "consumption type");
        checkNotNull(licenseAcquisitionEventReporter, "reporter");
        checkNotNull(drmScheme, "contentDrmScheme");
        checkNotNull(drmRendererSchemeType, "contentRendererSchemeType");

        // Blocks until initialize has supplied mDrmPersistence, which is read right below.
        mInitializationLatch.waitOnInitializationUninterruptibly();

        // Declared outside the try so the catch block can tell whether a persisted download
        // license existed and had expired; it stays null when no download record was found or the
        // request was for streaming.
        DrmStoredRights currentLicenseWithUnknownOffsetKeyId = null;
        // Starts as the requested scheme and switches to the persisted record's scheme, so an
        // offline error note names the scheme that was actually used.
        DrmScheme currentDrmSchemeForErrorLogging = drmScheme;

        try {
            synchronized (mDrmStateMutex) {
                DLog.logf("TIMING: Starting to acquire license for %s", titleId);
                mMediaProfiler.start("rtwGetPlayReadyLicense");
                // Every persisted record for this asset. More than one can exist, for example one
                // per owner, and their owners drive the second-license decision below.
                final Set<DrmPersistenceInfo> licenseRecordsFromDrmPersistence =
                        mDrmPersistence.getLicenseRecordsFromDrmPersistence(drmAssetId);
                final boolean shouldReacquireDownloadLicense;
                DrmScheme internalScheme = drmScheme;
                RendererSchemeType internalRendererSchemeType = drmRendererSchemeType;
                // Overwritten first by a persisted download record and then by the ID returned
                // from a network request, so each later store lookup and persistence write uses
                // the newest key.
                String offlineKeyId = offlineKeyIdHint;

                if (consumptionType == ConsumptionType.Download) {
                    // Only the first persisted record for this asset is considered
                    DrmRecord downloadRecord = null;
                    // Records without a DrmRecord are skipped. When several records have one, the
                    // set's iteration order decides which record is used.
                    for (final DrmPersistenceInfo persistenceInfo : licenseRecordsFromDrmPersistence) {
                        @Nullable final DrmRecord drmRecord = persistenceInfo.getDrmRecord().orNull();
                        if (drmRecord != null) {
                            downloadRecord = drmRecord;
                            break;
                        }
                    }

                    // With no download record at all, a download license has to be fetched from
                    // the network.
                    if (downloadRecord == null) {
                        DLog.logf("No download license available for titleId %s", titleId);
                        shouldReacquireDownloadLicense = true;
                    } else {
                        final DrmStoredRights drmStoredRights = downloadRecord.getDrmStoredRights();
                        currentLicenseWithUnknownOffsetKeyId = drmStoredRights;
                        internalScheme = downloadRecord.getDrmScheme();
                        currentDrmSchemeForErrorLogging = internalScheme;
                        internalRendererSchemeType = downloadRecord.getRendererSchemeType();
                        offlineKeyId = downloadRecord.getOfflineKeyId();
                        // Rights that are missing, expired or close to expiry force a fresh
                        // download license even when the store later reads cleanly.
                        shouldReacquireDownloadLicense = drmStoredRights.isMissing()
                                || drmStoredRights.isExpiredOrExpiringSoon();
                    }
                } else {
                    // Streaming never forces reacquisition on this flag; only a store error or the
                    // second-license decision can trigger a request.
                    shouldReacquireDownloadLicense = false;
                }

                final DrmStoredRightsOrError currentLicense;
                // Widevine requires DASH content and a drmAssetId that base64-decodes to a
                // parseable CENC header. A non-DASH request throws IllegalArgumentException, while
                // an unparseable header fails as a DrmLicensingException before any store lookup.
                if (internalScheme == DrmScheme.WIDEVINE) {
                    checkArgument(isDash, "Widevine DRM scheme requires DASH!");
                    try {
                        // Validate the Widevine header
                        WidevineHeader.WidevineCencHeader.parseFrom(Base64.decode(drmAssetId));
                    } catch (final IOException e) {
                        final String exception = String.format("Invalid Widevine Header %s, Exception %s", drmAssetId, e);
                        DLog.errorf("Given DRM asset ID does not represent a valid Widevine header object: %s", drmAssetId);
                        throw new DrmLicensingException(exception);
                    }
                    DLog.enterf("Obtaining a %s Widevine license for ASIN %s (Encryption Header: %s)", consumptionType, titleId, drmAssetId);
                } else if (internalScheme == DrmScheme.PLAYREADY) {
                    // A null header means drmAssetId is not a valid base64 PlayReady header; it is
                    // reported as DRM_E_CH_INVALID_HEADER.
                    final PlayReadyHeader playReadyHeader = PlayReadyHeader.fromBase64(drmAssetId);
                    if (playReadyHeader == null) {
                        DLog.errorf("Given DRM asset ID does not represent a valid PlayReady header object: %s", drmAssetId);
                        throw new DrmLicensingException(LicenseError.DRM_E_CH_INVALID_HEADER);
                    } else {
                        DLog.enterf("Obtaining a %s PlayReady license for ASIN %s (KID %s)", consumptionType, titleId, playReadyHeader.getKeyIDAsString());
                    }
                } else {
                    // Any scheme other than Widevine or PlayReady is rejected here, before the
                    // store is touched.
                    throw new DrmLicensingException(String.format("Unsupported DrmScheme %s!", internalScheme));
                }

                // Reads the current rights from the device store under the identifier derived from
                // drmAssetId and the offline key ID; header and null-map problems come back as an
                // error value rather than an exception.
                currentLicense = getLicenseStatusFromStore(drmAssetId, offlineKeyId, internalScheme, shouldBypassDrmFramework, internalRendererSchemeType);

                final DrmStoredRightsOrError updatedLicense;
                // A second license is considered only when persisted records exist and the store
                // holds an error-free, unexpired license; the record owners then decide. The
                // checks run left to right, so getDrmStoredRights is reached only after hasError
                // has returned false.
                final boolean shouldAcquireSecondLicense = !licenseRecordsFromDrmPersistence.isEmpty()
                        && !currentLicense.hasError()
                        && !currentLicense.getDrmStoredRights().isExpired()
                        && shouldAcquireSecondLicense(ownerId, licenseRecordsFromDrmPersistence);
                // Any one of three conditions leads to a network request: a store error, a missing
                // or expiring download record, or the need for a second license.
                if (currentLicense.hasError()
                        || shouldReacquireDownloadLicense
                        || shouldAcquireSecondLicense) {
                    // The owner sent to the server is the current household user's account ID when
                    // the config flag is set, or null when there is no current user; otherwise it
                    // is the caller's ownerId.
                    String ownerAccountId = null;
                    final Optional<User> currentUser = mIdentity.getHouseholdInfo().getCurrentUser();
                    if (currentUser.isPresent()) {
                        ownerAccountId = currentUser.get().getAccountId();
                    }
                    // The ID produced by processing the new license replaces offlineKeyId, so the
                    // store re-read and the persistence write use the new key.
                    offlineKeyId = performLicenseRequest(
                            titleId,
                            drmAssetId,
                            consumptionType,
                            contentType,
                            licenseAcquisitionEventReporter,
                            shouldAcquireSecondLicense,
                            mLicensingConfig.getUseCurrentAccountToAcquireLicense() ? ownerAccountId : ownerId,
                            isDash,
                            internalScheme,
                            shouldBypassDrmFramework,
                            consumptionId,
                            internalRendererSchemeType,
                            playbackToken);
                    // Re-reads the store so the result reflects the license that was just
                    // installed.
                    updatedLicense = getLicenseStatusFromStore(drmAssetId, offlineKeyId, internalScheme, shouldBypassDrmFramework, internalRendererSchemeType);
                } else {
                    DLog.logf("%s License already available for %s: %s", internalScheme, titleId, currentLicense);
                    updatedLicense = currentLicense;
                }

                final DrmStoredRightsOrError returnedLicense;
                // Downloads and second-license requests reconcile the store state with
                // persistence, stamping the current time in whole seconds as the refresh time; for
                // example 5,999 ms truncates to 5 s.
                if (consumptionType == ConsumptionType.Download || shouldAcquireSecondLicense) {
                    // synchronize the stored license with the DRM persistence
                    returnedLicense = getAndSynchronizeLicense(
                            drmAssetId,
                            offlineKeyId,
                            internalScheme,
                            internalRendererSchemeType,
                            shouldBypassDrmFramework,
                            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                } else {
                    // Streaming without a second license returns the store result as is and leaves
                    // persistence untouched.
                    returnedLicense = updatedLicense;
                }
                mMediaProfiler.stop("rtwGetPlayReadyLicense");

                // An error that remains after any reacquisition is reported every time, but it
                // aborts only when rights validation is enabled; otherwise the error-bearing
                // rights are returned with the offline key ID.
                if (returnedLicense.hasError()) {
                    // report error metrics
                    licenseAcquisitionEventReporter.reportLicensingError(returnedLicense.getErrorMessage(), String.format("%s:%s", returnedLicense.getLicenseError().name(), internalScheme.name()));
                    if (mLicensingConfig.isLicenseRightsValidationEnabled()) {
                        throw new DrmLicensingException(returnedLicense.getLicenseError(),
                                String.format("License rights has error despite re-acquisition, ErrorMessage: %s" +
                                                "LicenseError: %s, DrmScheme: %s",
                                        returnedLicense.getErrorMessage(),
                                        returnedLicense.getLicenseError().name(),
                                        internalScheme.name()));
                    }
                }
                return new DrmStoredRightsWithId(returnedLicense.getDrmStoredRights(), offlineKeyId);
            }
        } catch (final DrmLicensingException ex) {
            // A network failure on a download while the device has no data connection becomes an
            // offline error: expired when the persisted download rights had expired, missing
            // otherwise, including when no download record was found.
            DrmLicensingException drmLicensingExceptionFinal = ex;
            if ((consumptionType == ConsumptionType.Download)
                    && (drmLicensingExceptionFinal.getErrorCode() == LicenseError.AIV_LICENSE_SERVICE_CALL_NETWORK_ERROR)
                    && !mNetworkConnectionManager.hasDataConnection()) {
                if (currentLicenseWithUnknownOffsetKeyId != null && currentLicenseWithUnknownOffsetKeyId.isExpired()) {
                    // Computes how long ago the license expired. For example an expiry of 1,000 s
                    // becomes 1,000,000 ms, and with the clock at 1,060,000 ms the note reports 60
                    // s; a negative difference is reported as zero.
                    final long expiryTimeMs =
                        TimeUnit.SECONDS.toMillis(currentLicenseWithUnknownOffsetKeyId.getExpiryTimeInSeconds());
                    final long expirationDurationMs = System.currentTimeMillis() - expiryTimeMs;
                    final String note = String.format("The license for titleId %s has been expired for %s, "
                            + "DrmScheme: %s",
                            titleId, expirationDurationMs >= 0 ? TimeSpan.fromMilliseconds(expirationDurationMs)
                                    : TimeSpan.ZERO, currentDrmSchemeForErrorLogging);
                    drmLicensingExceptionFinal = new DrmLicensingException(LicenseError.AIV_OFFLINE_LICENSE_EXPIRED,
                            drmLicensingExceptionFinal, note);
                } else {
                    drmLicensingExceptionFinal = new DrmLicensingException(LicenseError.AIV_OFFLINE_LICENSE_MISSING,
                            currentDrmSchemeForErrorLogging.name(), drmLicensingExceptionFinal);
                }
            }
            // Every licensing failure, rewritten or not, is logged, reported with its note and
            // URL, and rethrown to the caller.
            DLog.errorf("AcquireLicense error for %s: %s: note = \"%s\"",
                    titleId, drmLicensingExceptionFinal, drmLicensingExceptionFinal.getNote());
            licenseAcquisitionEventReporter.reportLicensingError(drmLicensingExceptionFinal.getNote(),
                    drmLicensingExceptionFinal.toString(),
                    drmLicensingExceptionFinal.getUrl());
            throw drmLicensingExceptionFinal;
        }
    }

    /**
     * Returns false while initialization is pending instead of blocking. Afterwards it asks the
     * framework for this scheme whether client calls are enabled; initializePlayback and
     * shutdownPlayback call that framework's disable and enable methods.
     */
    @Override
    public boolean isLicensingEnabled(@Nullable final DrmScheme drmScheme,
                                      @Nullable final RendererSchemeType rendererSchemeType) {
        synchronized (mDrmStateMutex) {
            if (!mInitializationLatch.isInitialized()) {
                return false;
            }

            final DrmFramework framework = getDrmFramework(drmScheme, rendererSchemeType);
            return framework.areDrmClientCallsEnabled();
        }
    }

    /**
     * Decides whether the current owner needs a license of their own in addition to the persisted
     * ones. Records without a DrmRecord are ignored, and any record whose rights cannot expire
     * returns false at once. Otherwise the result is true only if at least one record was seen and
     * none of them belongs to currentUserOwnerId. Example: expirable records owned by A and B with
     * current owner C give true, while current owner A gives false.
     */
    private boolean shouldAcquireSecondLicense(@Nonnull final String currentUserOwnerId,
                                               @Nonnull final Set<DrmPersistenceInfo> licenseRecordsFromDrmPersistence) {
        if (licenseRecordsFromDrmPersistence.isEmpty()) {
            return false;
        }

        boolean shouldAcquireSecondLicense = false;
        boolean allLicenseExpirable = true;
        for (final DrmPersistenceInfo infoForRecord : licenseRecordsFromDrmPersistence) {
            @Nullable final DrmRecord drmRecord = infoForRecord.getDrmRecord().orNull();
            if (drmRecord == null) {
                continue;
            }

            // exit early if a valid entitlement record doesn't expire
            if (!drmRecord.getDrmStoredRights().isExpirable()) {
                return false;
            }

            final String ownerId = infoForRecord.getOwnerId();
            if (ownerId.equals(currentUserOwnerId)) {
                allLicenseExpirable = false;
            }
            shouldAcquireSecondLicense = true;
        }

        // No usable record leaves the result false; otherwise the result turns false as soon as
        // one record matched the current owner.
        return shouldAcquireSecondLicense ? allLicenseExpirable : false;
    }

    /**
     * Requests a fresh download license for a persisted record, using its asset ID, owner, DASH
     * flag, scheme, renderer type and playback token, with the default event reporter and without
     * bypassing the framework. The store state is then written back with the current time as
     * refresh time, and the resulting rights are returned. The isDash flag and DrmRecord must both
     * be present and are checked up front; request failures propagate to the caller.
     */
    @Override
    public DrmStoredRights refreshLicense(@Nonnull final DrmPersistenceInfo persistenceInfo,
                                          @Nullable final String consumptionId)
                                          throws DrmLicensingException {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        checkNotNull(persistenceInfo, "persistenceInfo");
        checkArgument(persistenceInfo.isDash().isPresent(), "persistenceInfo must have valid isDash metadata");
        checkArgument(persistenceInfo.getDrmRecord().isPresent(), "persistenceInfo must have a valid drmRecord");

        DLog.enterf("Refreshing license for titleId %s", persistenceInfo.getAsin());
        synchronized (mDrmStateMutex) {
            final DrmRecord drmRecord = persistenceInfo.getDrmRecord().get();
            final String offlineKeyId = performLicenseRequest(persistenceInfo.getAsin(),
                persistenceInfo.getDrmAssetId(),
                ConsumptionType.Download,
                ContentType.Feature,
                DefaultLicenseAcquisitionEventReporter.INSTANCE,
                false,
                persistenceInfo.getOwnerId(),
                persistenceInfo.isDash().get(),
                drmRecord.getDrmScheme(),
                false,
                consumptionId,
                drmRecord.getRendererSchemeType(),
                persistenceInfo.getPlaybackToken());
            return getAndSynchronizeLicense(persistenceInfo.getDrmAssetId(),
                                            offlineKeyId,
                                            drmRecord.getDrmScheme(),
                                            drmRecord.getRendererSchemeType(),
                                            false,
                                            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()))
                                            .getDrmStoredRights();
        }
    }

    /**
     * Every call throws UnsupportedOperationException without doing any work.
     */
    @Override
    public void refreshLicenses(@Nonnull final List<String> asins) throws DrmLicensingException {
        throw new UnsupportedOperationException("This operation is currently not supported");
    }

    /**
     * Performs a network License request.
     *
     * @param drmScheme Defines which {@link DrmScheme} to use.
     * @return The offline key ID returned when processing the license response.
     */
    @Nullable
    private String performLicenseRequest(final String titleId, final String drmAssetId,
                                       final ConsumptionType consumptionType,
                                       @Nonnull final ContentType contentType,
                                       final LicenseAcquisitionEventReporter licenseAcquisitionEventReporter,
                                       final boolean shouldAcquireSecondLicense,
                                       final String ownerId,
                                       final boolean isDash,
                                       @Nonnull final DrmScheme drmScheme,
                                       final boolean shouldBypassDrmFramework,
                                       @Nullable final String consumptionId,
                                       @Nonnull final RendererSchemeType rendererSchemeType,
                                       @Nullable final String playbackToken)
                                       throws DrmLicensingException {
        // A caching call is one that goes through the DrmFramework; its negation is passed to
        // processLicenseResponse, and the flag itself is recorded in the QoS metrics.
        final boolean isCachingCall = !shouldBypassDrmFramework;

        // Widevine takes its own path, and any other scheme takes the PlayReady path. isDash is
        // only passed on to the PlayReady request.
        if (drmScheme == DrmScheme.WIDEVINE) {
            return performWidevineLicenseRequest(
                                    titleId,
                                    drmAssetId,
                                    consumptionType,
                                    contentType,
                                    licenseAcquisitionEventReporter,
                                    shouldAcquireSecondLicense,
                                    ownerId,
                                    consumptionId,
                                    isCachingCall,
                                    rendererSchemeType,
                                    playbackToken);
        }

        return performPlayReadyLicenseRequest(
            titleId,
            drmAssetId,
            consumptionType,
            contentType,
            licenseAcquisitionEventReporter,
            shouldAcquireSecondLicense,
            ownerId,
            isDash,
            consumptionId,
            isCachingCall,
            rendererSchemeType,
            playbackToken);
    }

    /**
     * Performs a network License request.
     *
     * @return The offline key ID returned when processing the license response.
     */
    @Nullable
    private String performPlayReadyLicenseRequest(@Nonnull final String uniqueKey, @Nonnull final String drmAssetId,
            @Nonnull final ConsumptionType consumptionType,
                                            @Nonnull final ContentType contentType,
                                            final LicenseAcquisitionEventReporter licenseAcquisitionEventReporter,
                                            final boolean shouldAcquireSecondLicense,
                                            @Nonnull final String ownerId,
                                            final boolean isDash,
                                            @Nullable final String consumptionId,
                                            final boolean isCachingCall,
                                            @Nonnull final RendererSchemeType rendererSchemeTypeToUse,
                                            @Nullable final String playbackToken)
                                            throws DrmLicensingException {
        // Pairs the title ID with the parsed header. The title ID is the key used to look up a
        // per-title error in the response, and the header is re-encoded if storing the license
        // fails.
        final PlayReadyContentIdentifier PRIdentifier =
                PlayReadyContentIdentifier.createUsingTitleIdAndDrmAssetId(uniqueKey, drmAssetId);

        // Reports each HTTP outcome as a QoS event: success as 200 and any failure as 500, with
        // the request URL as the endpoint and the caching flag and consumption ID attached.
        final BoltHttpCaller.ResponseListener<JSONObject> internalLicenseListener = new BoltHttpCaller.ResponseListener<JSONObject>() {
            @Override
            public void onHTTPSuccess(final com.amazon.bolthttp.Request<JSONObject> request,
                                      final com.amazon.bolthttp.Response<JSONObject> response,
                                      final DownloadStatistics downloadStatistics) {
                final String endpoint = request.getUrl().toString();
                licenseAcquisitionEventReporter.reportQOS2LicenseAcquisition(true, downloadStatistics,
                        HttpURLConnection.HTTP_OK, isCachingCall, consumptionId, endpoint);
            }

            @Override
            public void onHTTPFailure(final com.amazon.bolthttp.Request<JSONObject> request,
                                      @Nonnull final BoltException exception,
                                      final DownloadStatistics downloadStatistics) {
                final String endpoint = request.getUrl().toString();
                licenseAcquisitionEventReporter.reportQOS2LicenseAcquisition(false, downloadStatistics,
                        HttpURLConnection.HTTP_INTERNAL_ERROR, isCachingCall, consumptionId, endpoint);
            }
        };

        try {
            // Latency log built across the stages, for example
            // "isSecondDownloadRequest=falseCallService=120ms ProcResponse=15ms "; no separator
            // follows the first entry.
            final StringBuilder licensingStageLatency = new StringBuilder();
            final String extraInfo = String.format("isSecondDownloadRequest=%s", shouldAcquireSecondLicense);
            licensingStageLatency.append(extraInfo);

            licenseAcquisitionEventReporter.reportLicensingStart(
                    consumptionType == ConsumptionType.Download, extraInfo);

            // Started before the service call and reset after it, so the ProcResponse figure
            // covers only license processing.
            final Stopwatch stopwatch = Stopwatch.createStarted(Tickers.androidTicker());

            // call server
            mMediaProfiler.start(DRM_GET_LICENSE_RESPONSE);
            final PlayReadyLicenseResponse response = mPlayReadyLicensingService.getLicenseResponse(
                                                                  getDrmFramework(DrmScheme.PLAYREADY,
                                                                          rendererSchemeTypeToUse),
                                                                  PRIdentifier, consumptionType, contentType,
                                                                  shouldAcquireSecondLicense, ownerId, isDash,
                                                                  internalLicenseListener, rendererSchemeTypeToUse,
                                                                  isCachingCall, playbackToken);
            mMediaProfiler.stop(DRM_GET_LICENSE_RESPONSE);
            licensingStageLatency.append("CallService").append("=")
                    .append(stopwatch.elapsed(TimeUnit.MILLISECONDS)).append("ms ");
            // The service reports per-title failures in an error map keyed by title ID; a failure
            // for this title is thrown as is into the outer catch.
            final DrmLicensingException errorInResponse = response.getErrorMap().get(uniqueKey);
            if (errorInResponse != null) {
                throw errorInResponse;
            }

            // A response with neither a mapped error nor a body is treated as malformed.
            if (response.getResponseString() == null) {
                throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                        "License response string was null!");
            }
            stopwatch.reset().start();
            mMediaProfiler.start(DRM_PROCESS_LICENSE_RESPONSE);
            try {
                // Installs the license in the store. The third argument is true when the framework
                // is bypassed, and the returned offline key ID becomes the caller's new key.
                final String offlineKeyId = getDrmFramework(DrmScheme.PLAYREADY, rendererSchemeTypeToUse).processLicenseResponse(
                        response.getResponseString(), DrmScheme.PLAYREADY, !isCachingCall);
                licensingStageLatency.append("ProcResponse").append("=")
                        .append(stopwatch.elapsed(TimeUnit.MILLISECONDS)).append("ms ");
                licenseAcquisitionEventReporter.reportLicensingSuccess(licensingStageLatency.toString());

                return offlineKeyId;
            } catch (final DrmLicensingException ex) {
                // When installing the license fails, a download gets a missing-rights record
                // carrying the error's external code, so later status checks see the failure. The
                // error is then rethrown with the latency log attached.
                final StringBuilder text = new StringBuilder(
                        "Unable to store license for following titldIds; they now have no license at all");
                text.append(uniqueKey).append(", ");

                if (consumptionType == ConsumptionType.Download) {
                    final DrmRecord drmRecord;
                    final PlayReadyHeader playReadyHeader = PRIdentifier.getHeader();
                    // The persistence key is the header re-encoded to base64, or null when the
                    // identifier holds no header.
                    final String encryptionHeader = (playReadyHeader != null) ? playReadyHeader.asBase64() : null;
                    drmRecord = DrmRecord.forMissingRights(
                            DrmScheme.PLAYREADY,
                            rendererSchemeTypeToUse,
                            ex.getErrorCode().getExternalCode());

                    mDrmPersistence.upsertToDrmPersistence(encryptionHeader, drmRecord);
                }
                DLog.warnf(text.toString());
                throw new DrmLicensingException(ex, licensingStageLatency.toString());
            } finally {
                // Runs on success and failure alike, so the processing marker is always stopped
                // once started.
                mMediaProfiler.stop(DRM_PROCESS_LICENSE_RESPONSE);
            }
        } catch (final DrmLicensingException ex) {
            // Will bubble out exceptions that could not be recovered from
            throw mAutoRecoveryManager.handleLicensingException(ex);
        }
    }

    /**
     * Performs a Widevine license request.
     *
     * @return The offline key ID returned when processing the license response.
     */
    @Nonnull
    private String performWidevineLicenseRequest(@Nonnull final String titleId,
                                            @Nonnull final String drmAssetId,
                                            @Nonnull final ConsumptionType consumptionType,
                                            @Nonnull final ContentType contentType,
                                            final LicenseAcquisitionEventReporter licenseAcquisitionEventReporter,
                                            final boolean isSecondDownloadRequest,
                                            @Nullable final String ownerId,
                                            @Nullable final String consumptionId,
                                            final boolean isCaching,
                                            @Nonnull final RendererSchemeType rendererSchemeTypeToUse,
                                            @Nullable final String playbackToken)
                                            throws DrmLicensingException {
        // Follows the same steps as the PlayReady path, with the same listener, latency log,
        // profiler stages and recovery handling. It calls the Widevine service with the raw title
        // ID and asset ID and passes the returned license string straight to
        // processLicenseResponse.
        try {
            final StringBuilder licensingStageLatency = new StringBuilder();
            final String extraInfo = String.format("isSecondDownloadRequest=%s", isSecondDownloadRequest);
            licensingStageLatency.append(extraInfo);

            // Reports each HTTP outcome as a QoS event, success as 200 and failure as 500, tagged
            // with the caching flag, consumption ID and request URL.
            final BoltHttpCaller.ResponseListener<JSONObject> internalLicenseListener = new BoltHttpCaller.ResponseListener<JSONObject>() {
                @Override
                public void onHTTPSuccess(final com.amazon.bolthttp.Request<JSONObject> request,
                                          final com.amazon.bolthttp.Response<JSONObject> response,
                                          final DownloadStatistics downloadStatistics) {
                    final String endpoint = request.getUrl().toString();
                    licenseAcquisitionEventReporter.reportQOS2LicenseAcquisition(true, downloadStatistics,
                            HttpURLConnection.HTTP_OK, isCaching, consumptionId, endpoint);
                }

                @Override
                public void onHTTPFailure(final com.amazon.bolthttp.Request<JSONObject> request,
                                          @Nonnull final BoltException exception,
                                          final DownloadStatistics downloadStatistics) {
                    final String endpoint = request.getUrl().toString();
                    licenseAcquisitionEventReporter.reportQOS2LicenseAcquisition(false, downloadStatistics,
                            HttpURLConnection.HTTP_INTERNAL_ERROR, isCaching, consumptionId, endpoint);
                }
            };

            licenseAcquisitionEventReporter.reportLicensingStart(consumptionType == ConsumptionType.Download,
                                                            extraInfo);

            final Stopwatch stopwatch = Stopwatch.createStarted(Tickers.androidTicker());

            // call server
            mMediaProfiler.start(DRM_GET_LICENSE_RESPONSE);
            // The framework for Widevine and the requested renderer type is passed along, so the
            // service and the later processing step use the same framework.
            final WidevineLicenseResponse widevineLicenseResponse = mWidevineLicensingService.getLicenseResponse(
                    getDrmFramework(DrmScheme.WIDEVINE, rendererSchemeTypeToUse),
                    titleId, drmAssetId, consumptionType, contentType, isSecondDownloadRequest, ownerId,
                    internalLicenseListener, rendererSchemeTypeToUse, isCaching, playbackToken);
            mMediaProfiler.stop(DRM_GET_LICENSE_RESPONSE);

            licensingStageLatency.append("CallService").append("=")
                    .append(stopwatch.elapsed(TimeUnit.MILLISECONDS)).append("ms ");

            final String licenseString = widevineLicenseResponse.getWidevineLicense();

            // Reset after the service call so the ProcResponse entry measures only license
            // processing.
            stopwatch.reset().start();

            mMediaProfiler.start(DRM_PROCESS_LICENSE_RESPONSE);
            try {
                // Installs the license; the third argument is true when the framework is bypassed,
                // and the returned offline key ID becomes the caller's new key.
                final String offlineKeyId = getDrmFramework(DrmScheme.WIDEVINE, rendererSchemeTypeToUse).processLicenseResponse(
                        licenseString, DrmScheme.WIDEVINE, !isCaching);
                licensingStageLatency.append("ProcResponse").append("=")
                        .append(stopwatch.elapsed(TimeUnit.MILLISECONDS)).append("ms ");
                licenseAcquisitionEventReporter.reportLicensingSuccess(licensingStageLatency.toString());
                return offlineKeyId;
            } catch (final DrmLicensingException ex) {
                final StringBuilder text = new StringBuilder(
                        "Unable to store license for following titleIds; they now have no license at all");
                text.append(titleId).append(", ");

                // For downloads a missing-rights record with the error's external code is stored
                // under drmAssetId itself, since Widevine records are keyed by the raw asset ID.
                if (consumptionType == ConsumptionType.Download) {
                    mDrmPersistence.upsertToDrmPersistence(drmAssetId,
                             DrmRecord.forMissingRights(
                                     DrmScheme.WIDEVINE,
                                     rendererSchemeTypeToUse,
                                     ex.getErrorCode().getExternalCode()));
                }

                DLog.warnf(text.toString());
                // Rethrown with the latency log; the outer catch then passes it through
                // auto-recovery.
                throw new DrmLicensingException(ex, licensingStageLatency.toString());
            } finally {
                mMediaProfiler.stop(DRM_PROCESS_LICENSE_RESPONSE);
            }
        } catch (final DrmLicensingException ex) {
            // Will bubble out exceptions that could not be recovered from
            throw mAutoRecoveryManager.handleLicensingException(ex);
        }
    }

    /**
     * Returns null when the asset has no persisted record or its first record holds no DrmRecord.
     * Otherwise the first record is reconciled with the store, keeping its own refresh time, and
     * the resulting rights are returned; after a store error these can come from persistence
     * rather than from the store.
     */
    @Override
    @Nullable
    public DrmStoredRights getLicenseStatus(@Nonnull final String drmAssetId) throws DrmLicensingException {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        checkArgument(!Strings.isNullOrEmpty(drmAssetId), "Null or empty drm asset id");
        DLog.enterf("drmAssetId = %s", drmAssetId);
        synchronized (mDrmStateMutex) {
            final Set<DrmPersistenceInfo> licenseRecordsFromDrmPersistence = mDrmPersistence.getLicenseRecordsFromDrmPersistence(drmAssetId);
            if (licenseRecordsFromDrmPersistence.isEmpty()) {
                DLog.devf("No record for DrmAssetId %s found in DRM database", drmAssetId);
                return null;
            }

            // Only the first record of the set is consulted, even when several owners have records
            // for the asset.
            final DrmPersistenceInfo persistenceInfo = licenseRecordsFromDrmPersistence.iterator().next();

            @Nullable final DrmRecord drmRecord = persistenceInfo.getDrmRecord().orNull();
            if (drmRecord == null) {
                DLog.devf("No Drm record for DrmAssetId %s found in DRM database", drmAssetId);
                return null;
            }

            // Passes the record's own refresh time rather than the current time, so a status check
            // is not counted as a refresh.
            final DrmStoredRightsOrError drmStoredRights = getAndSynchronizeLicense(drmAssetId, drmRecord.getOfflineKeyId(),
                                                                   drmRecord.getDrmScheme(),
                                                                   drmRecord.getRendererSchemeType(),
                                                                   false,
                                                                   drmRecord.getLastLicenseRefreshSecs());
            if (!drmStoredRights.hasError()) {
                DLog.devf("drmAssetId %s: license %s", drmAssetId, drmStoredRights);
            }
            return drmStoredRights.getDrmStoredRights();
        }
    }

    /**
     * Reads the store and reconciles persistence with it. Without a store error the rights are
     * upserted with the given refresh time, except that a MEDIACODEC_MEDIADRM license present
     * without an offline key ID is recorded as missing with MISSING_OFFLINE_KEY_ID; in both cases
     * the store rights are returned. With a store error, markAsMissingIfNeeded decides what to
     * persist and its result is returned instead.
     */
    @Nonnull
    private DrmStoredRightsOrError getAndSynchronizeLicense(@Nonnull final String drmAssetId,
            @Nullable final String offlineKeyId,
            @Nonnull final DrmScheme drmScheme,
            @Nonnull final RendererSchemeType rendererSchemeType,
            final boolean shouldBypassDrmFramework,
            @Nonnegative final long lastLicenseRefreshSecs)
            throws DrmLicensingException {
        // The refresh time is a count of seconds and must not be negative.
        checkNonNegative(lastLicenseRefreshSecs, "lastLicenseRefreshSecs");

        final DrmStoredRightsOrError drmStoredRights;
        mMediaProfiler.start(DRM_GET_LICENSE_FROM_STORE);
        try {
            // An exception from the store read is logged and rethrown unchanged; the finally block
            // still stops the profiler marker.
            drmStoredRights = getLicenseStatusFromStore(drmAssetId, offlineKeyId, drmScheme, shouldBypassDrmFramework, rendererSchemeType);
        } catch (final DrmLicensingException ex) {
            DLog.devf("Failed to read current license status for drmAssetId %s drmScheme %s, due to %s",
                        drmAssetId, drmScheme, ex);
            throw ex;
        } finally {
            mMediaProfiler.stop(DRM_GET_LICENSE_FROM_STORE);
        }

        if (!drmStoredRights.hasError()) {
            DLog.logf("drmAssetId %s drmScheme %s license details: %s", drmAssetId, drmScheme, drmStoredRights);

            // The MEDIACODEC_MEDIADRM renderer needs an offline key ID to reach its license later,
            // so a present license without one is treated as missing in persistence.
            if (rendererSchemeType == RendererSchemeType.MEDIACODEC_MEDIADRM
                    && !drmStoredRights.getDrmStoredRights().isMissing() && Strings.isNullOrEmpty(offlineKeyId)) {
                final DrmRecord missingOfflineKeyIdRecord = DrmRecord.forMissingRights(
                        drmScheme, rendererSchemeType, DrmErrorCode.MISSING_OFFLINE_KEY_ID);
                mDrmPersistence.upsertToDrmPersistence(drmAssetId, missingOfflineKeyIdRecord);
                Preconditions2.failWeakly("Missing offlineKeyId with valid license");
            } else {
                // Builds the record from the store rights and the refresh time passed in by the
                // caller.
                final DrmRecord drmRecord = DrmRecord.forRightsWithExpiryCheck(drmScheme, rendererSchemeType, offlineKeyId,
                                                                     drmStoredRights.getDrmStoredRights(),
                                                                     lastLicenseRefreshSecs);
                mDrmPersistence.upsertToDrmPersistence(drmAssetId, drmRecord);
            }
        } else {
            // error retrieving status of this license from store, check persistence for more info
            final DrmRecord newDrmRecord = DrmRecord.forMissingRights(drmScheme,
                                                            rendererSchemeType,
                                                            DrmErrorCode.OFFLINE_LICENSE_MISSING);
            return markAsMissingIfNeeded(drmAssetId, newDrmRecord);
        }
        return drmStoredRights;
    }

    /**
     * Determines whether the license for the given drmAssetId should be marked as missing in the DRM database.
     * Records that already have an error code or are expired are kept; otherwise the given record is stored.
     *
     * @param drmAssetId DrmAssetId
     * @param inputDrmRecord Record to store if the license is marked as missing.
     * @return The rights from the DRM database, or those of the given record if it was marked as missing.
     */
    @Nonnull
    private DrmStoredRightsOrError markAsMissingIfNeeded(@Nonnull final String drmAssetId,
                                                    @Nonnull final DrmRecord inputDrmRecord) {
        final Set<DrmPersistenceInfo> licenseRecordsFromDrmPersistence = mDrmPersistence.getLicenseRecordsFromDrmPersistence(drmAssetId);
        // No records for the asset, or a first record without a DrmRecord, yields
        // NO_LICENSE_AVAILABLE and nothing is written to persistence.
        if (licenseRecordsFromDrmPersistence.isEmpty()) {
            final String unknownKeyMsg = String.format(
                    "No license for drmAssetId %s was found in either the DRM DB or the actual license store",
                    drmAssetId);
            DLog.warnf(unknownKeyMsg);
            return new DrmStoredRightsOrError(LicenseError.NO_LICENSE_AVAILABLE, unknownKeyMsg);
        }
        final DrmPersistenceInfo anyOneDrmPersistenceInfo = licenseRecordsFromDrmPersistence.iterator().next();
        @Nullable final DrmRecord persistedRecord = anyOneDrmPersistenceInfo.getDrmRecord().orNull();

        if (persistedRecord == null) {
            final String unknownKeyMsg =
                String.format("No record for drmAssetId %s was found in DRM DB", drmAssetId);
            DLog.warnf(unknownKeyMsg);
            return new DrmStoredRightsOrError(LicenseError.NO_LICENSE_AVAILABLE, unknownKeyMsg);
        }

        final DrmStoredRights rightsFromPersistence = persistedRecord.getDrmStoredRights();
        // A record that already carries an error code is left untouched for a later retry, and its
        // persisted rights are returned.
        if (persistedRecord.getErrorCode() != null) {
            DLog.warnf("License for %s already has error code, keeping in DB for future retry, details: %s",
                    drmAssetId, persistedRecord);
            return new DrmStoredRightsOrError(rightsFromPersistence);
        } else if (rightsFromPersistence.isExpired()) {
            // The expiry is logged in whole hours since the epoch; for example 7,200 s logs as 2.
            // Expired rights are rewritten from their persisted values with their own refresh time
            // rather than marked missing, so the license keeps reading as expired.
            DLog.warnf("License for drm asset id %s is  expired according to DRM DB hence not marking as missing, "
                    + "Expiry time: %s (might be inaccurate if the system clock is modified by the user), license details: %s",
                    drmAssetId,
                    TimeUnit.SECONDS.toHours(rightsFromPersistence.getExpiryTimeInSeconds()),
                    persistedRecord);

            final DrmRecord expiredRecord = DrmRecord.forRightsWithExpiryCheck(persistedRecord.getDrmScheme(),
                                                                         persistedRecord.getRendererSchemeType(),
                                                                         persistedRecord.getOfflineKeyId(),
                                                                         rightsFromPersistence,
                                                                         persistedRecord.getLastLicenseRefreshSecs());
            mDrmPersistence.upsertToDrmPersistence(drmAssetId, expiredRecord);
            return new DrmStoredRightsOrError(rightsFromPersistence);
        } else {
            // is not marked as missing but the asset is also not present in the licensing store
            // hence we treat it as missing
            DLog.warnf("License for drm asset id %s is not expired according to DRM DB, marking as missing in DRM DB, "
                    + "Expiry time: %s (might be inaccurate if the system clock is modified by the user), license details: %s",
                    drmAssetId,
                    TimeUnit.SECONDS.toHours(rightsFromPersistence.getExpiryTimeInSeconds()),
                    rightsFromPersistence);

            // Unexpired persisted rights with no matching license in the store are replaced by the
            // caller's missing-rights record, and that record's rights are returned.
            mDrmPersistence.upsertToDrmPersistence(drmAssetId, inputDrmRecord);
            return new DrmStoredRightsOrError(inputDrmRecord.getDrmStoredRights());
        }
    }

    /**
     * @return Licensing information stored within the system
     */
    @Nonnull
    private DrmStoredRightsOrError getLicenseStatusFromStore(@Nonnull final String drmAssetId,
                                                        @Nullable final String offlineKeyId,
                                                        @Nonnull final DrmScheme drmScheme,
                                                        final boolean shouldBypassDrmFramework,
                                                        @Nonnull final RendererSchemeType rendererSchemeType) throws DrmLicensingException {
        final String uniqueLicenseIdentifier;

        // Widevine rights are looked up by drmAssetId itself, and PlayReady rights by the URI
        // derived from the decoded header. An undecodable PlayReady header returns INVALID_HEADER
        // without calling the framework.
        if (drmScheme == DrmScheme.WIDEVINE) {
            uniqueLicenseIdentifier = drmAssetId;
        } else {
            final PlayReadyHeader header = PlayReadyHeader.fromBase64(drmAssetId);
            if (header == null) {
                final String message = String.format("Invalid PlayReady header \"%s\"", drmAssetId);
                DLog.warnf(message);
                return new DrmStoredRightsOrError(LicenseError.INVALID_HEADER, message);
            }
            DLog.devf("DRM key ID = %s", header.getKeyIDAsString());
            uniqueLicenseIdentifier = header.getPlayreadyUriFromHeader();
        }

        final Map<String, Object> rightsMap;
        try {
            // A framework failure is handed to auto-recovery and the exception it returns is
            // thrown; the log text notes that this can happen while video is playing.
            rightsMap = getDrmFramework(drmScheme, rendererSchemeType).getRights(uniqueLicenseIdentifier, offlineKeyId, drmScheme, shouldBypassDrmFramework);
        } catch (final DrmLicensingException ex) {
            DLog.logf("%s: cannot call DrmFramework.getRights: video may be playing", ex);
            // Will bubble out exceptions that could not be recovered from
            throw mAutoRecoveryManager.handleLicensingException(ex);
        }
        // A null rights map comes back as a GET_RIGHTS_NULL error value rather than an exception,
        // so callers treat it like any other store error.
        if (rightsMap == null) {
            final String message = String.format(
                    "DrmFramework.getRights for drmAssetId \"%s\" DrmScheme: %s returned null",
                       drmAssetId, drmScheme);
            DLog.warnf(message);
            return new DrmStoredRightsOrError(LicenseError.GET_RIGHTS_NULL, message);
        }

        // return the new DrmStoredRights based on if this is a widevine or PlayReady request.
        return drmScheme == DrmScheme.WIDEVINE
            ? WidevineRightsParser.parse(rightsMap)
            : PlayReadyRightsParser.parse(rightsMap);
    }

    /**
     * Removes license from the licensing store.
     *
     * @param drmAssetId DrmAssetId whose license is to be removed.
     */
    private void deleteLicenseFromLicenseStore(@Nonnull final String drmAssetId,
                                               @Nullable final String offlineKeyId,
                                               @Nonnull final DrmScheme drmScheme,
                                               @Nonnull final RendererSchemeType rendererSchemeType) {
        checkNotNull(drmAssetId, "drmAssetId");
        checkNotNull(drmScheme, "drmScheme");
        checkNotNull(rendererSchemeType, "rendererSchemeType");

        // Widevine removals use drmAssetId directly; PlayReady removals use the URI derived from
        // the header's key ID, which differs from the getPlayreadyUriFromHeader lookup used when
        // reading rights.
        String uniqueLicenseIdentifier = drmAssetId;
        if (drmScheme != DrmScheme.WIDEVINE) {
            final PlayReadyHeader header = PlayReadyHeader.fromBase64(drmAssetId);
            DLog.devf("Deleting license for (key ID %s)", header.getKeyIDAsString());
            uniqueLicenseIdentifier = header.getPlayreadyUriFromKeyID();
        }
        try {
            // Failures are logged and handed to auto-recovery, but the exception it returns is not
            // thrown, so removal errors stay inside this method.
            getDrmFramework(drmScheme, rendererSchemeType).removeRights(uniqueLicenseIdentifier, offlineKeyId, drmScheme);
        } catch (final DrmLicensingException ex) {
            DLog.errorf("%s: cannot call DrmFramework.removeRights(\"%s\")", ex, uniqueLicenseIdentifier);

            // Will bubble out exceptions that could not be recovered from
            mAutoRecoveryManager.handleLicensingException(ex);
        }
    }

    /**
     * Validates its arguments and waits for initialization on the caller's thread, then queues the
     * store removal on the executor under the lock and returns without waiting for it. Persistence
     * records are not changed by this method.
     */
    @Override
    public void deleteLicense(@Nonnull final String drmAssetId, @Nullable final String offlineKeyId,
                              @Nonnull final DrmScheme drmScheme,
                              @Nonnull final RendererSchemeType rendererSchemeType) {
        checkArgument(!Strings.isNullOrEmpty(drmAssetId), "Null or empty drmAssetId");
        checkNotNull(drmScheme, "drmScheme");
        checkNotNull(rendererSchemeType, "rendererSchemeType");

        mInitializationLatch.waitOnInitializationUninterruptibly();

        DLog.logf("Removing DRM license for drmAssetId %s drmScheme %s", drmAssetId, drmScheme);
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (mDrmStateMutex) {
                    deleteLicenseFromLicenseStore(drmAssetId, offlineKeyId, drmScheme, rendererSchemeType);
                }
            }
        });
    }

    /**
     * Clears the default framework's store: a fixed PlayReady-style key goes to removeRights, and
     * then removeAllRights receives the offline key IDs of every persisted record. Failures go to
     * auto-recovery and are not rethrown, and persistence records are left in place.
     */
    @Override
    public void deleteAllLicenses() {
        mInitializationLatch.waitOnInitializationUninterruptibly();

        synchronized (mDrmStateMutex) {
            try {
                final DrmFramework drmFramework = getDrmFramework(null, null);
                final DrmScheme currentDrmScheme = drmFramework.getCurrentDrmScheme();
                DLog.logf("Deleting all DRM licenses and clearing %s state", currentDrmScheme);
                final String uniqueKey = "playready://AllLicenses.playready";
                DLog.devf("Calling removeRights(%s)", uniqueKey);
                drmFramework.removeRights(uniqueKey, "dummyOfflineKeyId", currentDrmScheme);
                drmFramework.removeAllRights(getOfflineKeyIdSet(false));
            } catch (final DrmLicensingException ex) {
                DLog.exceptionf(ex, "Unable to delete all licenses from the license store");
                // Will bubble out exceptions that could not be recovered from
                mAutoRecoveryManager.handleLicensingException(ex);
            }
        }
    }

    /**
     * Same sequence as deleteAllLicenses with a fixed key for expired licenses, passing only the
     * offline key IDs of persisted records whose rights have expired.
     */
    @Override
    public void deleteExpiredLicenses() {
        mInitializationLatch.waitOnInitializationUninterruptibly();

        synchronized (mDrmStateMutex) {
            try {
                final DrmFramework drmFramework = getDrmFramework(null, null);
                final DrmScheme currentDrmScheme = drmFramework.getCurrentDrmScheme();
                DLog.logf("Deleting expired licenses from %s license store", currentDrmScheme);
                final String uniqueKey = "playready://AllExpiredLicenses.playready";
                drmFramework.removeRights(uniqueKey, "dummyOfflineKeyId", currentDrmScheme);
                drmFramework.removeAllRights(getOfflineKeyIdSet(true));
            } catch (final DrmLicensingException ex) {
                DLog.exceptionf(ex, "Unable to delete all expired licenses from the license store");
                // Will bubble out exceptions that could not be recovered from
                mAutoRecoveryManager.handleLicensingException(ex);
            }
        }
    }

    /**
     * Gets the set of offline key IDs.
     *
     * @param onlyExpiredLicenses True to only return expired licenses, else false to return all licenses.
     */
    @Nonnull
    private Set<String> getOfflineKeyIdSet(final boolean onlyExpiredLicenses) {
        // Records without a DrmRecord are skipped, and the set collapses duplicate IDs. Example:
        // records with k1 expired, k2 valid and k1 again give {k1} for expired only and {k1, k2}
        // otherwise.
        final Set<String> offlineKeyIdSet = new HashSet<>();
        Set<DrmPersistenceInfo> drmPersistenceInfoSet = mDrmPersistence.getAllRecords();
        for (final DrmPersistenceInfo persistenceInfo : drmPersistenceInfoSet) {
            @Nullable final DrmRecord drmRecord = persistenceInfo.getDrmRecord().orNull();
            if (drmRecord == null) {
                continue;
            }
            final DrmStoredRights drmStoredRights = drmRecord.getDrmStoredRights();
            final String offlineKeyId = drmRecord.getOfflineKeyId();
            if (onlyExpiredLicenses) {
                if (drmStoredRights.isExpired()) {
                    offlineKeyIdSet.add(offlineKeyId);
                }
            } else {
                offlineKeyIdSet.add(offlineKeyId);
            }
        }
        return offlineKeyIdSet;
    }

    /**
     * Calls disableDrmClientCalls on the framework for this scheme and renderer type while
     * playback runs; shutdownPlayback re-enables the calls, and isLicensingEnabled reports the
     * current state.
     */
    @Override
    public void initializePlayback(@Nonnull final DrmScheme drmScheme,
                                   @Nonnull final RendererSchemeType rendererSchemeType)
                                   throws DrmLicensingException {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        checkNotNull(drmScheme, "drmScheme");
        checkNotNull(rendererSchemeType, "rendererSchemeType");

        synchronized (mDrmStateMutex) {
            DLog.logf("Disabling Drm API calls while playback is active");
            final DrmFramework framework = getDrmFramework(drmScheme, rendererSchemeType);
            framework.disableDrmClientCalls();
        }
    }

    /**
     * Re-enables client calls on the framework for this scheme. For downloads it then reconciles
     * the first persisted record with the store, keeping the record's own refresh time.
     */
    @Override
    public void shutdownPlayback(@Nonnull final String titleId,
                                 @Nonnull final String drmAssetId,
                                 @Nonnull final ConsumptionType consumptionType,
                                 @Nonnull final DrmScheme drmScheme,
                                 @Nonnull final RendererSchemeType rendererSchemeType) {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        checkArgument(!Strings.isNullOrEmpty(titleId), "Null or empty titleId");
        checkArgument(!Strings.isNullOrEmpty(drmAssetId), "Null or empty encryption header");
        checkNotNull(consumptionType, "consumptionType");
        checkNotNull(drmScheme, "drmScheme");
        checkNotNull(rendererSchemeType, "rendererSchemeType");

        synchronized (mDrmStateMutex) {
            DLog.logf("Re-enabling Drm API calls since playback has finished");

            final DrmFramework framework = getDrmFramework(drmScheme, rendererSchemeType);
            framework.enableDrmClientCalls();

            if (consumptionType == ConsumptionType.Download) {
                DLog.devf("Updating the license status for ASIN %s", titleId);
                final Set<DrmPersistenceInfo> licenseRecordsFromDrmPersistence = mDrmPersistence.getLicenseRecordsFromDrmPersistence(drmAssetId);
                // Without a persisted record, or with a first record lacking a DrmRecord, the
                // method returns after re-enabling calls and persists nothing.
                if (licenseRecordsFromDrmPersistence.isEmpty()) {
                    return;
                }

                final DrmPersistenceInfo persistenceInfo = licenseRecordsFromDrmPersistence.iterator().next();
                @Nullable final DrmRecord drmRecord = persistenceInfo.getDrmRecord().orNull();
                if (drmRecord == null) {
                    return;
                }

                // A synchronization failure is only logged, so ending playback does not throw.
                try {
                    getAndSynchronizeLicense(drmAssetId, drmRecord.getOfflineKeyId(),
                            drmRecord.getDrmScheme(), drmRecord.getRendererSchemeType(), false, drmRecord.getLastLicenseRefreshSecs());
                } catch (final DrmLicensingException ex) {
                    DLog.warnf("Caught exception %s while synchronizing license after playback", ex);
                }
            }
        }
    }

    /**
     * Reacquires all licenses on the executor once initialization has completed.
     */
    @Override
    public void notifyReset() {
        // Submitted rather than run inline so the resetting caller returns at once; the task
        // itself waits for initialization before reacquiring.
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                mInitializationLatch.waitOnInitializationUninterruptibly();
                reacquireAllLicenses();
            }
        });
    }

    /**
     * Reacquire all licenses for which an entry exists in the DRM content registry after a reset.
     */
    void reacquireAllLicenses() {
        // For each persisted record that has a DrmRecord and a known DASH flag, requests a new
        // download license with the record's owner, scheme, renderer type and playback token; a
        // record lacking either throws a DrmLicensingException that is only logged. Afterwards
        // every record with a non-empty asset ID is reconciled with the store using the current
        // time, and if that fails markAsMissingIfNeeded stores a missing-rights record carrying
        // the error's external code.
        mInitializationLatch.waitOnInitializationUninterruptibly();
        DLog.enterf("Reacquiring all licenses for which an entry exists in the DRM content registry");

        synchronized (mDrmStateMutex) {
            final Set<DrmPersistenceInfo> persistenceInfoSet = mDrmPersistence.getAllRecords();
            if (persistenceInfoSet.isEmpty()) {
                DLog.logf("No licenses exist in DRM content registry, License reacquisition completed");
                return;
            }

            for (final DrmPersistenceInfo persistenceInfo : persistenceInfoSet) {
                // Declared outside the try so the synchronization step below still runs when the
                // request failed; offlineKeyId stays null if no new license was processed.
                String drmAssetId = null;
                String offlineKeyId = null;
                DrmScheme drmScheme = null;
                RendererSchemeType rendererSchemeType = null;
                try {
                    final String asin = persistenceInfo.getAsin();
                    drmAssetId = persistenceInfo.getDrmAssetId();
                    final String ownerId = persistenceInfo.getOwnerId();
                    String playbackToken = persistenceInfo.getPlaybackToken();
                    @Nullable final DrmRecord drmRecord = persistenceInfo.getDrmRecord().orNull();
                    if (drmRecord != null) {
                        drmScheme = drmRecord.getDrmScheme();
                        rendererSchemeType = drmRecord.getRendererSchemeType();
                        final Optional<Boolean> isDash = persistenceInfo.isDash();
                        if (isDash.isPresent()) {
                            // The second-license decision is evaluated over every persisted
                            // record, not only the records for this asset.
                            offlineKeyId = performLicenseRequest(asin,
                                drmAssetId,
                                ConsumptionType.Download,
                                ContentType.Feature,
                                DefaultLicenseAcquisitionEventReporter.INSTANCE,
                                shouldAcquireSecondLicense(ownerId, persistenceInfoSet),
                                ownerId,
                                isDash.get(),
                                drmScheme,
                                false,
                                null,
                                rendererSchemeType,
                                playbackToken);
                        } else {
                            final String errorMessage = String.format("Unable to determine if record is DASH, " +
                                    "skipping acquiring license for record %s", drmRecord);
                            throw new DrmLicensingException(errorMessage);
                        }
                    } else {
                        final String errorMessage = String.format("Unable to get DrmRecord for asin: %s, " +
                                "skipping acquiring license for record %s", asin, persistenceInfo);
                        throw new DrmLicensingException(errorMessage);
                    }
                } catch (final DrmLicensingException ex) {
                    DLog.exceptionf(ex, "Unable to acquire license for record %s", persistenceInfo);
                }

                // Reconciliation runs whenever the asset ID is known, whether the license request
                // succeeded, failed or was skipped.
                if (!Strings.isNullOrEmpty(drmAssetId)) {
                    try {
                        getAndSynchronizeLicense(drmAssetId, offlineKeyId,
                                drmScheme, rendererSchemeType, false,
                                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                    } catch (final DrmLicensingException ex) {
                        // When reconciliation throws, the error's external code is recorded as
                        // missing rights, subject to the checks in markAsMissingIfNeeded.
                        final DrmRecord newDrmRecord = DrmRecord.forMissingRights(drmScheme,
                                rendererSchemeType,
                                ex.getErrorCode().getExternalCode());
                        markAsMissingIfNeeded(drmAssetId, newDrmRecord);
                    }
                }
            }
            DLog.logf("Reacquiring all licenses completed");
        }
    }

    @Override
    public MediaException handlePossibleAutoResetException(@Nonnull final MediaException mediaException) {
        // Waits for initialization, then lets the auto-recovery manager decide which exception the
        // caller should surface.
        mInitializationLatch.waitOnInitializationUninterruptibly();

        return mAutoRecoveryManager.handleMediaException(mediaException);
    }

    @Override
    public void addResetObserver(final ResetObserver observer) {
        // Adds the observer alongside the three registered in the constructor.
        mAutoRecoveryManager.addResetObserver(observer);
    }

    @Override
    public void initialize(@Nonnull final DrmPersistence drmPersistence) {
        // Time out instead of blocking forever if initialization does not complete.
        mInitializationLatch.start(5L, TimeUnit.SECONDS);
        // The persistence field is assigned before complete, so callers released from the latch
        // find it set; a null argument throws before complete is reached.
        mDrmPersistence = checkNotNull(drmPersistence, "drmPersistence");
        mInitializationLatch.complete();
    }

    @Override
    public boolean shutdownDrmSession(@Nonnull final DrmScheme drmScheme,
                                      @Nonnull final RendererSchemeType rendererSchemeType) {
        checkNotNull(drmScheme, "drmScheme");
        checkNotNull(rendererSchemeType, "rendererSchemeType");
        // Returns the framework's own shutdownSession result, obtained under the lock so it does
        // not overlap other license store work.
        mInitializationLatch.waitOnInitializationUninterruptibly();
        synchronized (mDrmStateMutex) {
            DLog.logf("Shutting down the active drm session.");
            return getDrmFramework(drmScheme, rendererSchemeType).shutdownSession();
        }
    }
}
