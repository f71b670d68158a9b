package com.amazon.avod.userdownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.db.DrmPersistence;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.internal.DownloadManager;
import com.amazon.avod.userdownload.internal.DownloadManagerFactory;
import com.amazon.avod.userdownload.internal.OfferId;
import com.amazon.avod.userdownload.internal.UserDownloadNotifier;
import com.amazon.avod.userdownload.internal.UserDownloadPlaybackReporter;
import com.amazon.avod.userdownload.reporting.ChangeQualityCause;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.userdownload.reporting.DisableCause;
import com.amazon.avod.userdownload.reporting.DownloadsInsightsCause;
import com.amazon.avod.userdownload.reporting.EnableCause;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.userdownload.reporting.MakeActiveCause;
import com.amazon.avod.userdownload.reporting.MarkAsErroredCause;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.userdownload.reporting.QueueCause;
import com.amazon.avod.userdownload.reporting.RedownloadCause;
import com.amazon.avod.userdownload.reporting.RetryCause;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.inject.Provider;

/**
 * A {@link UserDownloadManager} is the entry point for managing user downloads. Once initialized,
 * all calls are delegated to a {@link DownloadManager}.
 */
public class UserDownloadManager implements DrmPersistence {

    /**
     * Guards {@link #initialize(android.content.Context, boolean)}
     */
    @Nonnull
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Guards {@link #initializeWithMediaComponents(EventReporterFactory, DownloadLicenseManager, DownloadExecutorFactory, ImmutableList)}.
     */
    @Nonnull
    private final InitializationLatch mInitializationLatchMedia =
            new InitializationLatch(String.format("%s:%s", this.getClass().getSimpleName(), "Media"));

    @Nonnull
    private final Supplier<DownloadManagerFactory> mDownloadManagerFactory;

    @Nonnull
    private final UserDownloadEventReporter mUserDownloadEventReporter;

    @Nonnull
    private final UserDownloadNotifier mUserDownloadNotifier;

    /**
     * This is null until initialize assigns it. Every method that reads it first passes
     * mInitializationLatch or mInitializationLatchMedia. Keep that rule for any new method that
     * touches the delegate.
     */
    private DownloadManager mDelegate;

    public UserDownloadManager(@Nonnull final Supplier<DownloadManagerFactory> downloadManagerFactory,
                        @Nonnull final UserDownloadEventReporter userDownloadEventReporter,
                        @Nonnull final UserDownloadNotifier userDownloadNotifier) {
        // The three collaborators are required, and construction fails on any null.
        mDownloadManagerFactory = Preconditions.checkNotNull(downloadManagerFactory, "downloadManagerFactory");
        mUserDownloadEventReporter = Preconditions.checkNotNull(userDownloadEventReporter, "userDownloadEventReporter");
        mUserDownloadNotifier = Preconditions.checkNotNull(userDownloadNotifier, "userDownloadNotifier");
    }

    /**
     * @return the instance of the {@link UserDownloadManager} held by {@link Downloads}.
     */
    @Deprecated
    @Nonnull
    public static UserDownloadManager getInstance() {
        // This returns the manager owned by Downloads, which may differ from an instance built
        // directly with the constructor.
        return Downloads.getInstance().getDownloadManager();
    }

    /**
     * Initializes the download manager.
     *
     * @param context The context.
     * @param enableDownloads Passed to the factory when creating the delegate manager: the real one, else a no-op one.
     * @throws InitializationException
     */
    public void initialize(@Nonnull final Context context, final boolean enableDownloads) throws InitializationException {
        Preconditions.checkNotNull(context, "context");
        // The 120-second window is passed to the latch along with the start. A second call to
        // initialize goes through this same latch. Every delegate-backed method below checks this
        // latch first, because mDelegate is still null until the assignment that follows.
        mInitializationLatch.start(120, TimeUnit.SECONDS);

        // The notifier is given this manager before the delegate exists, so it is wired up before
        // the delegate's initialize runs.
        mUserDownloadNotifier.initialize(this);
        // The supplier is only queried here, so the factory is resolved at initialization rather
        // than at construction.
        mDelegate = mDownloadManagerFactory.get().createManager(context, enableDownloads);
        // The delegate is fully initialized before the latch completes, so any caller that passes
        // checkInitialized sees a ready delegate. If createManager or the delegate's initialize
        // throws, complete is never reached and isInitialized stays false.
        mDelegate.initialize();

        // Completing the latch releases threads blocked in waitOnInitializationUninterruptibly,
        // including initializeWithMediaComponents.
        mInitializationLatch.complete();
    }

    /**
     * Attaches the media components. Waits for {@link #initialize(Context, boolean)} to complete first.
     * @param eventReporterFactory a constructor argument to make an event reporter for download events
     * @param downloadLicenseManager to manage licences
     * @param downloadExecutorFactory to create the download threads
     * @param contentFetcherPlugins the fetcher used for downloading
     * @throws InitializationException
     */
    public void initializeWithMediaComponents(@Nonnull final EventReporterFactory eventReporterFactory,
                                              @Nonnull final DownloadLicenseManager downloadLicenseManager,
                                              @Nonnull final DownloadExecutorFactory downloadExecutorFactory,
                                              @Nonnull final ImmutableList<Provider<? extends ContentFetcherPlugin>> contentFetcherPlugins)
            throws InitializationException {
        // Only eventReporterFactory is checked here. The other arguments go straight to the
        // delegate.
        Preconditions.checkNotNull(eventReporterFactory, "eventReporterFactory");

        // The media step needs mDelegate, which only initialize sets. It therefore blocks here
        // until initialize completes, and only then starts its own latch. Starting the media latch
        // before this wait would let it begin against a null delegate.
        mInitializationLatch.waitOnInitializationUninterruptibly();
        // This has the same 120-second window as the base latch. It guards only the media step,
        // and the license and DRM methods wait on it.
        mInitializationLatchMedia.start(120, TimeUnit.SECONDS);

        // The event reporter is initialized before the delegate's media components.
        mUserDownloadEventReporter.initialize(new ClientDownloadEventReporter(eventReporterFactory.newStandaloneEventReporter(null)));

        // The delegate takes its arguments in a different order from this method: executor
        // factory, fetcher plugins, then license manager.
        mDelegate.initializeWithMediaComponents(downloadExecutorFactory, contentFetcherPlugins, downloadLicenseManager);

        // Completing the media latch releases the license and DRM methods that wait on it.
        mInitializationLatchMedia.complete();
    }

    /**
     * Checks if the {@link UserDownloadManager} is initialized.
     *
     * @return True if initialized, false otherwise.
     */
    public boolean isInitialized() {
        // This reflects only the base latch. The media components may still be unattached when it
        // returns true.
        return mInitializationLatch.isInitialized();
    }

    /**
     * Blocks the calling thread until the {@link UserDownloadManager} is initialized.
     */
    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * Blocks the calling thread until the media components of the {@link UserDownloadManager} are initialized.
     */
    public void waitOnInitializationWithMediaComponentsUninterruptibly() {
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
    }

    /**
     * Causes the currently running task to be refreshed.
     */
    public void refreshCurrentTask() {
        // The delegate-backed methods check the base latch instead of waiting on it, unlike the
        // license and DRM methods that block on the media latch.
        mInitializationLatch.checkInitialized();
        mDelegate.refreshCurrentTask();
    }

    /**
     * Attaches the stream download listener for a download that is played while downloading.
     * @param userDownload The user download object to be played while downloading
     * @param contentSession The content session used for playback
     */
    public void registerStreamingDownloadEventListener(@Nonnull final UserDownload userDownload, @Nonnull final ContentSession contentSession) {
        mInitializationLatch.checkInitialized();
        mDelegate.registerStreamingDownloadEventListener(userDownload, contentSession);
    }

    /**
     * Queue a download request.
     *
     * @param userDownloadRequest The download request
     * @param cause The download queue cause
     * @return The queued Download icicle.
     * @throws UserDownloadRequest.IllegalUserDownloadRequestException If the download request is invalid
     * @throws UserDownloadRequest.DuplicateUserDownloadRequestException If the download request is a duplicate
     */
    @Nonnull
    public UserDownload queue(@Nonnull final UserDownloadRequest userDownloadRequest, @Nonnull final QueueCause cause)
            throws UserDownloadRequest.IllegalUserDownloadRequestException, UserDownloadRequest.DuplicateUserDownloadRequestException {
        mInitializationLatch.checkInitialized();
        return mDelegate.queue(userDownloadRequest, cause);
    }

    /**
     * Queue a list of download requests.
     * @param requests The list of requests
     * @param cause The download queue cause
     * @return The queued downloads list.
     * @throws UserDownloadRequest.IllegalUserDownloadRequestException If a download request is invalid.
     * @throws UserDownloadRequest.DuplicateUserDownloadRequestException If duplicate requests are detected.
     */
    @Nonnull
    public ImmutableList<UserDownload> queue(@Nonnull final ImmutableList<UserDownloadRequest> requests, @Nonnull final QueueCause cause)
            throws UserDownloadRequest.IllegalUserDownloadRequestException, UserDownloadRequest.DuplicateUserDownloadRequestException {
        mInitializationLatch.checkInitialized();
        return mDelegate.queue(requests, cause);
    }

    /**
     * Makes the download active.
     *
     * @param download The Download
     * @param cause The MakeActiveCause
     * @return The updated Download icicle
     */
    @Nonnull
    public UserDownload makeActive(@Nonnull final UserDownload download, @Nonnull final MakeActiveCause cause) {
        mInitializationLatch.checkInitialized();
        return mDelegate.makeActive(download, cause);
    }

    /**
     * Change the quality of a download.
     *
     * @param download The Download
     * @param requestedQuality The new MediaQuality
     * @param requestedAudioFormat The new AudioFormat
     * @param changeQualityCause The reason for change quality
     * @return The updated Download icicle, if any.
     */
    @Nonnull
    public Optional<UserDownload> changeQuality(@Nonnull final UserDownload download, @Nonnull final MediaQuality requestedQuality,
                                                @Nonnull final AudioFormat requestedAudioFormat, @Nonnull final ChangeQualityCause changeQualityCause) {
        mInitializationLatch.checkInitialized();
        return mDelegate.changeQuality(download, requestedQuality, requestedAudioFormat, changeQualityCause);
    }

    /**
     * Redownloads the download.
     *
     * @param userDownload The Download
     * @param redownloadCause The ReDownloadCause
     * @return The updated Download icicle, if any.
     */
    @Nonnull
    public Optional<UserDownload> redownload(@Nonnull final UserDownload userDownload, @Nonnull final RedownloadCause redownloadCause) {
        mInitializationLatch.checkInitialized();
        return mDelegate.redownload(userDownload, redownloadCause);
    }

    /**
     * Delete the Download.
     *
     * @param userDownload The download
     * @param cause The cause of UserDownload deletion
     * @return The deleted Download icicle, if any.
     */
    @Nonnull
    public Optional<UserDownload> delete(@Nonnull final UserDownload userDownload, @Nonnull final DeletionCause cause) {
        mInitializationLatch.checkInitialized();
        return mDelegate.delete(userDownload, cause);
    }

    /**
     * Release rights and disables download.
     *
     * @param userDownload The UserDownload
     * @param errorCode The MediaErrorCode
     * @return The updated state of the UserDownload
     */
    public Optional<UserDownload> releaseRightsAndDisableDownload(@Nonnull final UserDownload userDownload,
                                                                  @Nonnull final MediaErrorCode errorCode) {
        mInitializationLatch.checkInitialized();
        return mDelegate.releaseRightsAndDisableDownload(userDownload, errorCode);
    }

    /**
     * Retries the download.
     *
     * @param userDownload The Download
     * @param retryCause The RetryCause
     * @return The updated Download icicle, if any.
     */
    @Nonnull
    public Optional<UserDownload> retry(@Nonnull final UserDownload userDownload, @Nonnull final RetryCause retryCause) {
        mInitializationLatch.checkInitialized();
        return mDelegate.retry(userDownload, retryCause);
    }

    /**
     * Return all downloads of all users.
     * @return a set of all UserDownloads
     */
    @Nonnull
    public ImmutableSet<UserDownload> getAllDownloadsForAllUsers() {
        mInitializationLatch.checkInitialized();
        return mDelegate.getAllDownloadsForAllUsers();
    }

    /**
     * Get all downloads that match the filter.
     *
     * @see UserDownloadFilter
     *
     * @param filter The UserDownloadFilter
     * @return The immutable set of downloads.
     */
    @Nonnull
    public ImmutableSet<UserDownload> getDownloads(@Nonnull final UserDownloadFilter filter) {
        mInitializationLatch.checkInitialized();
        return mDelegate.getDownloads(filter);
    }

    /**
     * Get a download matching the filter. For retrieving downloads for all users, use
     * {@link UserDownloadManager#getAllDownloadsForAllUsers()}.
     *
     * @param filter The UserDownloadFilter
     * @return The download icicle if present.
     */
    @Nonnull
    public Optional<UserDownload> getDownload(@Nonnull final UserDownloadFilter filter) {
        mInitializationLatch.checkInitialized();
        return mDelegate.getDownload(filter);
    }

    /**
     * Get the download by asin and {@link UserDownloadFilter}.
     *
     * @see UserDownloadFilter
     *
     * @param asin The asin to search by
     * @param filter The UserDownloadFilter
     * @return The found download icicle, if any
     */
    @Nonnull
    public Optional<UserDownload> getDownloadForAsin(@Nonnull final String asin, @Nonnull final UserDownloadFilter filter) {
        mInitializationLatch.checkInitialized();
        return mDelegate.getDownloadForAsin(asin, filter);
    }

    /**
     * Gets the Downloads for the season.
     *
     * @param seasonAsin The season asin.
     * @param filter The filter to apply to the downloads.
     * @return The set of UserDownloads for the season that qualify under the filter.
     */
    @Nonnull
    public ImmutableSet<UserDownload> getDownloadsForSeason(@Nonnull final String seasonAsin, @Nonnull final UserDownloadFilter filter) {
        mInitializationLatch.checkInitialized();
        return mDelegate.getDownloadsForSeason(seasonAsin, filter);
    }

    /**
     * Gets the Downloads for the series.
     *
     * @param seriesAsin The series asin.
     * @param filter The filter to apply to the downloads.
     * @return The set of UserDownloads for the series that qualify under the filter.
     */
    @Nonnull
    public ImmutableSet<UserDownload> getDownloadsForSeries(@Nonnull final String seriesAsin, @Nonnull final UserDownloadFilter filter) {
        mInitializationLatch.checkInitialized();
        return mDelegate.getDownloadsForSeries(seriesAsin, filter);
    }

    /**
     * Checks if the download asset path is available.
     *
     * @param userDownload The download
     * @return True if the path is available
     */
    public boolean isDownloadPathAvailable(@Nonnull final UserDownload userDownload) {
        mInitializationLatch.checkInitialized();
        return mDelegate.isDownloadPathAvailable(userDownload);
    }

    /**
     * Checks whether the download matches the given asin.
     *
     * @param userDownload The download
     * @param titleId The titleAsin
     * @return True if matches
     */
    public boolean matchesAsin(@Nonnull final UserDownload userDownload, @Nonnull final String titleId) {
        mInitializationLatch.checkInitialized();
        return mDelegate.matchesAsin(userDownload, titleId);
    }

    /**
     * Registers a listener for download changes.
     *
     * @param downloadChangeListener The UserDownloadChangeListener to add
     */
    public void addDownloadChangeListener(@Nonnull final UserDownloadChangeListener downloadChangeListener) {
        // The listener methods never touch mDelegate, so they skip the latch check and can be
        // called before initialize.
        Preconditions.checkNotNull(downloadChangeListener, "listener");
        // The trace is ended in finally, so it closes even if the notifier throws.
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:addDownloadChangeListener", this.getClass().getSimpleName());
        try {
            mUserDownloadNotifier.addListener(downloadChangeListener);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Removes the download change listener.
     *
     * @param downloadChangeListener The UserDownloadChangeListener to remove
     */
    public void removeDownloadChangeListener(@Nonnull final UserDownloadChangeListener downloadChangeListener) {
        Preconditions.checkNotNull(downloadChangeListener, "listener");
        // As in addDownloadChangeListener, this needs no initialization and always ends its trace.
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:removeDownloadChangeListener", this.getClass().getSimpleName());
        try {
            mUserDownloadNotifier.removeListener(downloadChangeListener);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Disables downloading.
     * @param cause the cause of the change in behavior
     */
    public void disable(final DisableCause cause) {
        mInitializationLatch.checkInitialized();
        mDelegate.disable(cause);
    }

    /**
     * Disables downloading.
     * @param disableCause the cause of the change in behavior.
     * @param reason the reason the download engine is disabled.
     */
    public void disable(@Nonnull final DisableCause disableCause, @Nonnull final String reason) {
        mInitializationLatch.checkInitialized();
        mDelegate.disable(disableCause, reason);
    }

    /**
     * (Re)enables downloading.
     * @param cause the cause of the change in behavior
     */
    public void enable(@Nonnull final EnableCause cause) {
        mInitializationLatch.checkInitialized();
        mDelegate.enable(cause);
    }

    /**
     * @see #enable(com.amazon.avod.userdownload.reporting.EnableCause)
     * @param enableCause the cause of the change in behavior
     * @param reason the reason the download engine is enabled.
     */
    public void enable(@Nonnull final EnableCause enableCause, @Nonnull final String reason) {
        mInitializationLatch.checkInitialized();
        mDelegate.enable(enableCause, reason);
    }

    /**
     * Pauses downloading. Call {@link UserDownloadManager#resume(com.amazon.avod.userdownload.PauseToken)}
     * with the returned token to unpause.
     *
     * @param pauseCause The cause
     * @return The token.
     */
    @Nonnull
    public PauseToken pause(@Nonnull final PauseCause pauseCause) {
        mInitializationLatch.checkInitialized();
        return mDelegate.pause(pauseCause);
    }

    /**
     * Resumes downloading for the given token.
     *
     * @see UserDownloadManager#pause(com.amazon.avod.userdownload.reporting.PauseCause)
     *
     * @param pauseToken The token to resume with.
     */
    public void resume(@Nonnull final PauseToken pauseToken) {
        mInitializationLatch.checkInitialized();
        mDelegate.resume(pauseToken);
    }

    /**
     * Gets causes that downloads are in wait state
     */
    @Nonnull
    public ImmutableSet<PauseCause> getDownloadWaitingCauses() {
        mInitializationLatch.checkInitialized();
        return mDelegate.getDownloadWaitingCauses();
    }

    /**
     * Deletes orphaned downloads.
     */
    public void deleteOrphanedDownloads() {
        mInitializationLatch.checkInitialized();
        mDelegate.deleteOrphanedDownloads();
    }

    /**
     * Handles a marketplace change of the customer.
     *
     * @param customer The new customer
     */
    public void handleAvMarketplaceChange(@Nonnull final User customer) {
        mInitializationLatch.checkInitialized();
        mDelegate.handleAvMarketplaceChange(customer);
    }

    /**
     * Whether the manager can be used to refresh licenses
     */
    public boolean canRefreshLicenses() {
        // This waits for the media latch instead of checking the base latch, so the call blocks
        // until initializeWithMediaComponents has completed. License refresh relies on components
        // that exist only after that step. If the base latch were checked here instead, the call
        // could reach the delegate before its license manager is attached.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        return mDelegate.canRefreshLicenses();
    }

    /**
     * Handles a license error that occurred during playback.
     *
     * @param userDownload The download
     * @param licenseQueryException The exception
     * @param licenseOperationCause The cause
     */
    @Deprecated
    public void onPlaybackLicenseError(@Nonnull final UserDownload userDownload,
                                       @Nonnull final LicenseQueryException licenseQueryException,
                                       @Nonnull final LicenseOperationCause licenseOperationCause) {
        mInitializationLatch.checkInitialized();
        mDelegate.onPlaybackLicenseError(userDownload, licenseQueryException, licenseOperationCause);
    }

    /**
     * Refreshes the license of a download if allowed.
     *
     * @param userDownload The download
     * @param licenseOperationCause The cause
     * @return whether a refresh was done
     */
    public boolean refreshLicenseIfAllowed(@Nonnull final UserDownload userDownload,
                                           @Nonnull final LicenseOperationCause licenseOperationCause)
            throws LicenseQueryException {
        // This blocks until the media components are attached, like canRefreshLicenses, because
        // refreshing a license needs the license manager handed over in
        // initializeWithMediaComponents.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        return mDelegate.refreshLicenseIfAllowed(userDownload, licenseOperationCause);
    }

    /**
     * Refreshes the license of a download if it is missing.
     *
     * @param userDownload the download
     * @param licenseOperationCause The cause
     * @return the delegate's result
     */
    public boolean refreshLicenseIfMissing(@Nonnull final UserDownload userDownload,
                                              @Nonnull final LicenseOperationCause licenseOperationCause)
            throws LicenseQueryException {
        // It waits on the media latch for the same reason as refreshLicenseIfAllowed, since a
        // missing license can only be fetched once the license manager is attached.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        return mDelegate.refreshLicenseIfMissing(userDownload, licenseOperationCause);
    }

    /**
     * Marks the download as errored.
     *
     * @param errorCode Error Code
     * @param markAsErroredCause Cause of error
     * @param userDownload The download
     * @return Returns the updated download, if any.
     */
    @Nonnull
    public Optional<UserDownload> markAsErrored(@Nonnull final UserDownload userDownload,
                                                @Nonnull final MediaErrorCode errorCode,
                                                @Nonnull final MarkAsErroredCause markAsErroredCause) {
        mInitializationLatch.checkInitialized();
        // The delegate's result is returned unchanged, and it is absent when the delegate has no
        // updated download.
        return mDelegate.markAsErrored(userDownload, errorCode, markAsErroredCause);
    }

    /**
     * Update the metadata for the user download.
     *
     * @param userDownloadMetadata The metadata
     * @param offerIds The multimap of offerIds
     */
    public void updateMetadata(@Nonnull final UserDownloadMetadata userDownloadMetadata,
                               @Nonnull final ImmutableMultimap<ContentType, OfferId> offerIds) {
        mInitializationLatch.checkInitialized();
        mDelegate.updateMetadata(userDownloadMetadata, offerIds);
    }

    /**
     * Performs the availability baseline of the downloads.
     */
    public void performAvailabilityBaseline() {
        mInitializationLatch.checkInitialized();
        // This form always passes false for markErrored.
        mDelegate.performAvailabilityBaseline(false);
    }

    /**
     * Performs the availability baseline of the downloads.
     *
     * @param markErrored Passed to the delegate.
     */
    @Deprecated
    public void performAvailabilityBaseline(final boolean markErrored) {
        mInitializationLatch.checkInitialized();
        // markErrored is passed through as given. The overload without arguments sends false.
        mDelegate.performAvailabilityBaseline(markErrored);
    }

    /**
     * Syncs the license state of the download.
     *
     * @param userDownload UserDownload to sync license state for.
     * @param cause The cause of the license operation.
     * @return the delegate's result
     * @throws LicenseQueryException if the license state could not be synced.
     */
    public boolean syncLicenseState(@Nonnull final UserDownload userDownload, @Nonnull final LicenseOperationCause cause)
            throws LicenseQueryException {
        mInitializationLatch.checkInitialized();
        return mDelegate.syncLicenseState(userDownload, cause);
    }

    /**
     * Check to see if the download is a free ready now download
     * @param userDownload UserDownload
     */
    public boolean isFreeReadyNowDownload(@Nonnull final UserDownload userDownload) {
        // This uses the media latch, so it blocks rather than failing when called between
        // initialize and initializeWithMediaComponents.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        return mDelegate.isFreeReadyNowDownload(userDownload);
    }

    /**
     * Consumes download rights, if needed.
     *
     * @param userDownload The download
     */
    public void consumeRightIfNeeded(@Nonnull final UserDownload userDownload) {
        // Consuming rights goes through the media components, so this waits on the media latch
        // rather than only checking the base one.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        mDelegate.consumeRightIfNeeded(userDownload);
    }

    /**
     * Write a value to the DRM persistence.
     * @see #getLicenseRecordsFromDrmPersistence(String)
     */
    @Override
    public void upsertToDrmPersistence(@Nonnull final String key, @Nonnull final DrmRecord value) {
        // The DrmPersistence methods wait on the media latch. A caller reaching them before
        // initializeWithMediaComponents completes blocks here and does not fail.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        mDelegate.upsertToDrmPersistence(key, value);
    }

    /**
     * Retrieve values from the DRM persistence.
     */
    @Nonnull
    @Override
    public Set<DrmPersistenceInfo> getLicenseRecordsFromDrmPersistence(final String key) {
        // This waits on the media latch, as upsertToDrmPersistence does, so reads and writes of
        // the DRM store become available at the same point.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        return mDelegate.getLicenseRecordsFromDrmPersistence(key);
    }

    /**
     * Get all records in the DRM persistence.
     */
    @Nonnull
    @Override
    public Set<DrmPersistenceInfo> getAllRecords() {
        // This also waits on the media latch, matching the other DrmPersistence methods.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        return mDelegate.getAllRecords();
    }

    /**
     * Get the Download Event Reporter.
     *
     * @return UserDownloadEventReporter
     */
    @Nonnull
    public UserDownloadEventReporter getEventReporter() {
        mInitializationLatch.checkInitialized();
        return mDelegate.getEventReporter();
    }

    /**
     * Get a UserDownloadPlaybackReporter for a new playback request.
     *
     * @return UserDownloadPlaybackReporter
     * @param userDownload the UserDownload to get the reporter for
     */
    @Nonnull
    public UserDownloadPlaybackReporter createReporterForNewPlaybackRequest(@Nonnull final UserDownload userDownload) {
        mInitializationLatch.checkInitialized();
        // The reporter comes from the delegate's getReporterForPlaybackRequest, and this method
        // adds only the base latch check.
        return mDelegate.getReporterForPlaybackRequest(userDownload);
    }

    /**
     * Update the download path attribute of the {@link UserDownload}.
     *
     * @param download Target download to update.
     * @param downloadPath The new download path.
     *
     * @return {@link Optional} that contains updated {@link UserDownload}, if any.
     */
    @Nonnull
    public Optional<UserDownload> updateDownloadPath(@Nonnull final UserDownload download, @Nonnull final File downloadPath) {
        mInitializationLatch.checkInitialized();
        return mDelegate.updateDownloadPath(download, downloadPath);
    }

    /**
     * Update the owning app specific id of the download.
     * @param download The target Download to update.
     * @param pluggedAppSpecificId The app specific id.
     * @param newTitle The new title.
     * @return {@link Optional} object with the result of the operation.
     */
    public Optional<UserDownload> updateOwningAppSpecificId(@Nonnull final UserDownload download, @Nonnull final String pluggedAppSpecificId, @Nonnull final String newTitle) {
        mInitializationLatch.checkInitialized();
        return mDelegate.updateOwningAppSpecificId(download, pluggedAppSpecificId, newTitle);
    }

    /**
     * Update the download's messages.
     * @param download The download to update
     * @param downloadDisplayMessages The new download display messages of download.
     * @return The updated Download icicle.
     */
    public Optional<UserDownload> updateDownloadDisplayMessages(@Nonnull final UserDownload download,
                                                                @Nonnull final ImmutableList<DownloadDisplayMessage> downloadDisplayMessages) {
        mInitializationLatch.checkInitialized();
        // This forwards the whole list to the delegate's updateDownloadDisplayMessage.
        return mDelegate.updateDownloadDisplayMessage(download, downloadDisplayMessages);
    }

    /**
     * Deletes the display message at the given location.
     * @param download UserDownload to remove display message from
     * @param downloadMessageLocation MessageLocation of message to remove
     */
    public void deleteDisplayMessage(@Nonnull final UserDownload download, @Nonnull final DownloadDisplayMessage.MessageLocation downloadMessageLocation) {
        mInitializationLatch.checkInitialized();
        mDelegate.deleteDisplayMessage(download, downloadMessageLocation);
    }

    /**
     * Marks whether a download has been fully watched and reports it.
     *
     * @param download UserDownload object
     * @param isFullyWatched Whether download catalog title is fully watched or not
     */
    public void markDownloadAsFullyWatched(@Nonnull final UserDownload download, final boolean isFullyWatched) {
        mInitializationLatch.checkInitialized();
        mDelegate.markDownloadAsFullyWatched(download, isFullyWatched);

        // The insights report is made only after the delegate has updated the download. It is
        // reported with DOWNLOAD_BECAME_FULLY_WATCHED whatever isFullyWatched is.
        final DownloadsInsightsEventReporter downloadsInsightsEventReporter = DownloadsInsightsEventReporter.getInstance();
        downloadsInsightsEventReporter.reportDownloadTitleInfo(
                Optional.of(DownloadsInsightsCause.DOWNLOAD_BECAME_FULLY_WATCHED.toReportableString()),
                download,
                Optional.absent(),
                Optional.absent()
        );
    }

    /**
     * Maps the input downloads to a new set of downloads with the given profileId.
     * @param downloads The downloads to adjust
     * @param profileId The profile id
     * @return the adjusted set of downloads
     */
    @Nonnull
    public ImmutableSet<UserDownload> adjustDownloadsProfileId(@Nonnull final ImmutableSet<UserDownload> downloads,
                                                               @Nonnull final Optional<String> profileId) {
        mInitializationLatch.checkInitialized();
        return mDelegate.adjustDownloadsProfileId(downloads, profileId);
    }

    /**
     * Refreshes the current download task when the refresh action is received.
     */
    public static class DownloadRetryBroadcastReceiver extends BroadcastReceiver {

        private static final String TARGET_ACTION = "com.amazon.avod.ACTION_REFRESH_DOWNLOAD_TASK";

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Intents with any other action are ignored, so this receiver reacts only to the
            // refresh action.
            if (!TARGET_ACTION.equals(intent.getAction())) {
                return;
            }

            // This resolves the manager through getInstance, which returns the one held by
            // Downloads rather than any other instance.
            final UserDownloadManager downloadManager = UserDownloadManager.getInstance();
            // A broadcast can arrive before initialize has completed. refreshCurrentTask checks
            // the same latch, so the refresh is dropped here instead of being attempted against a
            // null delegate.
            if (!downloadManager.mInitializationLatch.isInitialized()) {
                return;
            }

            // The latch was seen as initialized just above, so this call passes its own
            // checkInitialized.
            downloadManager.refreshCurrentTask();
        }
    }
}
