/*
 * Stands in for the download manager where downloads are not supported: nearly every operation
 * does nothing, returns false, an empty set or an absent Optional, and queue requests throw. Real
 * work happens in only two places. The first is initialize, which deletes a leftover downloads
 * database file from the global shared directory and reports the outcome as a counter metric. The
 * second is pause, resume and getDownloadWaitingCauses, which delegate to the injected
 * PauseTokenVendor so pause tokens are still tracked. Event reporting goes through the injected
 * reporter, and no download state is kept between calls.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.db.DBOpenHelper;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadMetadata;
import com.amazon.avod.userdownload.UserDownloadRequest;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.internal.database.DownloadsDatabase;
import com.amazon.avod.userdownload.reporting.ChangeQualityCause;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.userdownload.reporting.DisableCause;
import com.amazon.avod.userdownload.reporting.EnableCause;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.userdownload.reporting.MakeActiveCause;
import com.amazon.avod.userdownload.reporting.MarkAsErroredCause;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.userdownload.reporting.QueueCause;
import com.amazon.avod.userdownload.reporting.RedownloadCause;
import com.amazon.avod.userdownload.reporting.RetryCause;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Provider;

/**
 * This no-op implementation is provided for platforms where MediaComponents is not supported.
 * Note that the user of this class is responsible for ensuring that it cannot be called if content playback is required.
 */
public class NoOpDownloadManager implements DownloadManager {
    /**
     * One metric name covers every cleanup outcome in initialize; outcomes are told apart only by
     * the second entry of the type list, such as "Success", "Failure" or "Exception:<name>".
     */
    private static final String DB_CLEANUP_METRIC = "DownloadsDatabaseCleanup";

    private final UserDownloadEventReporter mDownloadEventReporter;
    /**
     * Shared token bookkeeping used by pause, resume and getDownloadWaitingCauses, so pause causes
     * stay visible even though nothing downloads.
     */
    private final PauseTokenVendor mPauseTokenVendor;
    /**
     * Used only in initialize, to get the global shared directory that the database path is
     * resolved against.
     */
    private final StorageHelper mStorageHelper;
    /**
     * Used only to compute the full path of the database file that initialize deletes; the
     * database itself is never opened here.
     */
    private final DownloadsDatabase mDownloadsDatabase;

    /**
     * Each dependency is null-checked up front, so a missing one fails construction with a
     * NullPointerException that names the argument.
     */
    NoOpDownloadManager(@Nonnull final UserDownloadEventReporter downloadEventReporter,
            @Nonnull final PauseTokenVendor pauseTokenVendor,
            @Nonnull final StorageHelper storageHelper,
            @Nonnull final DownloadsDatabase downloadsDatabase) {
        mDownloadEventReporter = Preconditions.checkNotNull(downloadEventReporter, "downloadEventReporter");
        mPauseTokenVendor = Preconditions.checkNotNull(pauseTokenVendor, "pauseTokenVendor");
        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
        mDownloadsDatabase = Preconditions.checkNotNull(downloadsDatabase, "downloadsDatabase");
    }

    @Override
    public void initialize() {
        // The Downloads Database is not used here, so remove any copy of it left on the device.
        final File dbFile = new File(mDownloadsDatabase.getFullDatabasePath(mStorageHelper.getGlobalSharedDir()));
        // With no file on disk, the method returns before any metric is reported, so the cleanup
        // metric counts only real deletion attempts.
        if (!dbFile.exists()) {
            DLog.logf("DWNLD Downloads database doesn't exist, not attempting to clean it up");
            return;
        }

        try {
            // The boolean from deleteDatabase becomes the counter type; a false result reports the
            // type list ["Counter", "Failure"].
            final boolean dbCleanupSuccess = DBOpenHelper.deleteDatabase(dbFile);
            final String result = dbCleanupSuccess ? "Success" : "Failure";
            final SimpleCounterMetric cleanupMetric = new SimpleCounterMetric(DB_CLEANUP_METRIC, ImmutableList.of("Counter", result));
            Profiler.reportCounterMetric(cleanupMetric);
        } catch (final RuntimeException exception) {
            DLog.exceptionf(exception, "DWNLD Exception cleaning up the downloads database");

            final String exceptionName = exception.getClass().getSimpleName();
            final SimpleCounterMetric expMetric =
                    new SimpleCounterMetric(DB_CLEANUP_METRIC, ImmutableList.of("Counter", String.format("Exception:%s", exceptionName)));
            Profiler.reportCounterMetric(expMetric);
        }
    }

    /**
     * Both queue overloads reject every request with IllegalUserDownloadRequestException and never
     * throw the duplicate exception. Callers must handle the throw, because no list or download is
     * ever returned.
     */
    @Override
    @Nonnull
    public ImmutableList<UserDownload> queue(@Nonnull final ImmutableList<UserDownloadRequest> requests,
            @Nonnull final QueueCause cause) throws UserDownloadRequest.IllegalUserDownloadRequestException, UserDownloadRequest.DuplicateUserDownloadRequestException {
        throw new UserDownloadRequest.IllegalUserDownloadRequestException("Download queue request on an unsupported platform");
    }

    @Override
    @Nonnull
    public UserDownload queue(@Nonnull final UserDownloadRequest request,
            @Nonnull final QueueCause cause) throws UserDownloadRequest.IllegalUserDownloadRequestException, UserDownloadRequest.DuplicateUserDownloadRequestException {
        throw new UserDownloadRequest.IllegalUserDownloadRequestException("Download queue request on an unsupported platform");
    }

    @Override
    public void handleAvMarketplaceChange(@Nonnull final User user) {

    }

    @Override
    public void refreshCurrentTask() {

    }

    /**
     * The download is returned unchanged after a null check, so callers get their own input back
     * rather than an empty result.
     */
    @Override
    @Nonnull
    public UserDownload makeActive(@Nonnull final UserDownload download,
            @Nonnull final MakeActiveCause cause) {
        return Preconditions.checkNotNull(download, "download");
    }

    @Override
    public void initializeWithMediaComponents(@Nonnull final DownloadExecutorFactory downloadExecutorFactory,
            @Nonnull final ImmutableList<Provider<? extends ContentFetcherPlugin>> downloadFetcherPlugins,
            @Nonnull final DownloadLicenseManager downloadLicenseManager) {

    }

    /**
     * Returns false for every download and ASIN pair, so no download ever matches.
     */
    @Override
    public boolean matchesAsin(@Nonnull final UserDownload download, @Nonnull final String asin) {
        return false;
    }

    @Override
    public void upsertToDrmPersistence(@Nonnull final String deviceToken, @Nonnull final DrmRecord record) {

    }

    /**
     * Returns an empty immutable set, since upsertToDrmPersistence stores nothing that could be
     * read back.
     */
    @Override
    @Nonnull
    public Set<DrmPersistenceInfo> getLicenseRecordsFromDrmPersistence(final String deviceToken) {
        return ImmutableSet.of();
    }

    @Override
    @Nonnull
    public Set<DrmPersistenceInfo> getAllRecords() {
        return ImmutableSet.of();
    }

    @Override
    public void markDownloadAsFullyWatched(@Nonnull final UserDownload download, final boolean fullyWatched) {

    }

    @Override
    public boolean isFreeReadyNowDownload(@Nonnull final UserDownload download) {
        return false;
    }

    /**
     * False here means licenses cannot be refreshed. The license methods below also return false
     * and never throw the LicenseQueryException they declare.
     */
    @Override
    public boolean canRefreshLicenses() {
        return false;
    }

    @Override
    public boolean syncLicenseState(@Nonnull final UserDownload download,
            @Nonnull final LicenseOperationCause cause) throws LicenseQueryException {
        return false;
    }

    @Override
    public boolean refreshLicenseIfAllowed(@Nonnull final UserDownload download,
            @Nonnull final LicenseOperationCause cause) throws LicenseQueryException {
        return false;
    }

    @Override
    public boolean refreshLicenseIfMissing(@Nonnull final UserDownload download,
            @Nonnull LicenseOperationCause cause) throws LicenseQueryException {
        return false;
    }

    @Override
    public void onPlaybackLicenseError(@Nonnull final UserDownload download,
            @Nonnull final LicenseQueryException licenseException,
            @Nonnull final LicenseOperationCause cause) {

    }

    @Override
    public void performAvailabilityBaseline(final boolean onStartupThread) {

    }

    @Override
    public void consumeRightIfNeeded(@Nonnull final UserDownload download) {

    }

    /**
     * Mutating operations such as this one return Optional.absent() to signal that no updated
     * download exists.
     */
    @Override
    @Nonnull
    public Optional<UserDownload> changeQuality(@Nonnull final UserDownload download,
            @Nonnull final MediaQuality downloadQuality,
            @Nonnull final AudioFormat audioFormat,
            @Nonnull final ChangeQualityCause cause) {
        return Optional.absent();
    }


    @Override
    public void updateMetadata(@Nonnull final UserDownloadMetadata metadata,
            @Nonnull final ImmutableMultimap<ContentType, OfferId> activeOffersForContentType) {

    }

    @Override
    @Nonnull
    public Optional<UserDownload> redownload(@Nonnull final UserDownload download,
            @Nonnull final RedownloadCause cause) {
        return Optional.absent();
    }

    @Override
    @Nonnull
    public Optional<UserDownload> delete(@Nonnull final UserDownload download,
            @Nonnull final DeletionCause cause) {
        return Optional.absent();
    }

    @Override
    @Nonnull
    public Optional<UserDownload> releaseRightsAndDisableDownload(@Nonnull final UserDownload download,
            @Nonnull final MediaErrorCode errorCode) {
        return Optional.absent();
    }

    @Override
    @Nonnull
    public Optional<UserDownload> retry(@Nonnull final UserDownload download, @Nonnull final RetryCause cause) {
        return Optional.absent();
    }

    @Override
    public void deleteOrphanedDownloads() {

    }

    /**
     * Queries return empty sets or absent Optionals; queue never accepts a request, so there is
     * never a download to find.
     */
    @Override
    @Nonnull
    public ImmutableSet<UserDownload> getAllDownloadsForAllUsers() {
        return ImmutableSet.of();
    }

    @Override
    @Nonnull
    public ImmutableSet<UserDownload> getDownloads(@Nonnull final UserDownloadFilter filter) {
        return ImmutableSet.of();
    }

    @Override
    @Nonnull
    public Optional<UserDownload> getDownload(@Nonnull final UserDownloadFilter filter) {
        return Optional.absent();
    }

    @Override
    @Nonnull
    public Optional<UserDownload> getDownloadForAsin(@Nonnull final String downloadAsin, @Nonnull final UserDownloadFilter filter) {
        return Optional.absent();
    }

    @Override
    @Nonnull
    public ImmutableSet<UserDownload> getDownloadsForSeason(@Nonnull final String seasonAsin, @Nonnull final UserDownloadFilter filter) {
        return ImmutableSet.of();
    }

    @Override
    @Nonnull
    public ImmutableSet<UserDownload> getDownloadsForSeries(@Nonnull final String seriesAsin, @Nonnull final UserDownloadFilter filter) {
        return ImmutableSet.of();
    }

    /**
     * The cause is checked before a token is requested from the vendor. The returned token must be
     * passed back to resume for the cause to stop appearing in getDownloadWaitingCauses.
     */
    @Override
    @Nonnull
    public PauseToken pause(@Nonnull final PauseCause cause) {
        Preconditions.checkNotNull(cause, "cause");
        return mPauseTokenVendor.requestToken(cause);
    }

    @Override
    public void resume(@Nonnull final PauseToken token) {
        // A null token fails here before the vendor is called.
        Preconditions.checkNotNull(token, "token");
        mPauseTokenVendor.releaseToken(token);
    }

    @Override
    @Nonnull
    public ImmutableSet<PauseCause> getDownloadWaitingCauses() {
        // Reports the causes of tokens that have been vended and not yet released through resume.
        return mPauseTokenVendor.getVendedTokenCauses();
    }

    /**
     * Both disable and enable overloads ignore their cause and reason, so the manager's behaviour
     * never changes.
     */
    @Override
    public void disable(final DisableCause cause) {

    }

    @Override
    public void disable(@Nonnull final DisableCause cause, @Nonnull final String reason) {

    }

    @Override
    public void enable(@Nonnull final EnableCause cause) {

    }

    @Override
    public void enable(@Nonnull final EnableCause cause, @Nonnull final String reason) {

    }

    @Override
    @Nonnull
    public Optional<UserDownload> markAsErrored(@Nonnull final UserDownload download,
            @Nonnull final MediaErrorCode errorCode,
            @Nonnull final MarkAsErroredCause cause) {
        return Optional.absent();
    }

    @Override
    @Nonnull
    public UserDownloadEventReporter getEventReporter() {
        return mDownloadEventReporter;
    }

    @Override
    @Nonnull
    public UserDownloadPlaybackReporter getReporterForPlaybackRequest(@Nonnull final UserDownload download) {
        // A new reporter is built on each call, wrapping the given download and the shared event
        // reporter.
        return new UserDownloadPlaybackReporter(download, mDownloadEventReporter);
    }

    @Override
    @Nonnull
    public Optional<UserDownload> updateDownloadPath(@Nonnull final UserDownload download,
            @Nonnull final File downloadDestination) {
        return Optional.absent();
    }

    @Override
    @Nonnull
    public Optional<UserDownload> updateOwningAppSpecificId(@Nonnull final UserDownload download,
            @Nonnull final String owningAppIdentityParameter,
            @Nonnull final String owningAppId) {
        return Optional.absent();
    }

    @Override
    @Nonnull
    public Optional<UserDownload> updateDownloadDisplayMessage(@Nonnull final UserDownload download,
            @Nonnull final ImmutableList<DownloadDisplayMessage> displayMessages) {
        return Optional.absent();
    }

    @Override
    public void deleteDisplayMessage(@Nonnull final UserDownload download,
            @Nonnull final DownloadDisplayMessage.MessageLocation messageLocation) {

    }

    /**
     * Reports that the path is unavailable for any download.
     */
    @Override
    public boolean isDownloadPathAvailable(@Nonnull final UserDownload download) {
        return false;
    }

    @Override
    @Nonnull
    public ImmutableSet<UserDownload> adjustDownloadsProfileId(@Nonnull final ImmutableSet<UserDownload> userDownloads,
            @Nonnull final Optional<String> downloadProfileId) {
        // The input set is returned as is, and the profile ID is ignored.
        return userDownloads;
    }

    @Override
    public void registerStreamingDownloadEventListener(@Nonnull final UserDownload download, @Nonnull final ContentSession contentSession) {

    }
}
