package com.amazon.avod.userdownload.internal;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.db.DrmPersistence;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadMetadata;
import com.amazon.avod.userdownload.UserDownloadRequest;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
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
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;

import java.io.File;

import javax.annotation.Nonnull;
import javax.inject.Provider;

/**
 * Contract for managing user downloads, including their DRM persistence. DownloadManagerFactory
 * returns NoOpDownloadManager when downloads are disabled, so callers cannot assume that any call
 * here will actually queue, delete or fetch a license. Methods that change a download return an
 * Optional UserDownload rather than changing the argument, so callers should keep using the
 * returned instance when one is present.
 */
public interface DownloadManager extends DrmPersistence {

    /**
     * Initializes the download manager.
     * @throws InitializationException When initialization fails.
     */
    void initialize() throws InitializationException;

    /**
     * Initializes the download manager with the media components it needs.
     *
     * @param executorFactory Factory of download executors.
     * @param fetcherPlugins Provider of client plugins used for fetching MediaAssets.
     * @param licenseManager The DownloadLicenseManager to use.
     * @throws InitializationException When initialization fails.
     */
    void initializeWithMediaComponents(@Nonnull final DownloadExecutorFactory executorFactory,
            @Nonnull final ImmutableList<Provider<? extends ContentFetcherPlugin>> fetcherPlugins,
            @Nonnull final DownloadLicenseManager licenseManager) throws InitializationException;

    /**
     * @param filter - The filter by which to select the appropriate download.
     * @return the single UserDownload selected by the provided filter,
     *         will throw an exception if more than one are selected.
     */
    Optional<UserDownload> getDownload(@Nonnull UserDownloadFilter filter);

    /**
     * @param asin ASIN of download
     * @param filter the filter used to select from all downloads on disk
     * @return A user download by this ASIN if this is present in download disk repository
     */
    @Nonnull
    Optional<UserDownload> getDownloadForAsin(@Nonnull String asin, @Nonnull UserDownloadFilter filter);

    /**
     * @return       The set of all downloads available from the host app for all known downloading users.
     */
    @Nonnull
    ImmutableSet<UserDownload> getAllDownloadsForAllUsers();

    /** @param filter - The filter by which downloads will be vetted for inclusion in the results. */
    ImmutableSet<UserDownload> getDownloads(@Nonnull UserDownloadFilter filter);

    /**
     * @param seriesAsin The series ASIN for which downloads will be returned.
     * @param filter the filter used to select from all downloads on disk
     * @return           The set of all downloads matching the provided series ASIN.
     */
    @Nonnull
    ImmutableSet<UserDownload> getDownloadsForSeries(@Nonnull String seriesAsin,
            @Nonnull UserDownloadFilter filter);

    /**
     * @param seasonAsin The season ASIN for which downloads will be returned.
     * @param filter the filter used to select from all downloads on disk
     * @return           The set of all downloads matching the provided season ASIN.
     */
    @Nonnull
    ImmutableSet<UserDownload> getDownloadsForSeason(@Nonnull String seasonAsin,
            @Nonnull UserDownloadFilter filter);

    /** Returns the reporter for download events. */
    @Nonnull
    UserDownloadEventReporter getEventReporter();

    /** Returns the reporter to use for a playback of the given download. */
    @Nonnull
    UserDownloadPlaybackReporter getReporterForPlaybackRequest(@Nonnull UserDownload download);

    /** Returns true if the download has a usable license; else false **/
    boolean refreshLicenseIfAllowed(@Nonnull UserDownload download,
                                    @Nonnull LicenseOperationCause licenseOperationCause) throws LicenseQueryException;

    /**
     * @deprecated Introduced for the old licensing flow.
     */
    @Deprecated
    void onPlaybackLicenseError(@Nonnull UserDownload download,
            @Nonnull LicenseQueryException licenseQueryException,
            @Nonnull LicenseOperationCause cause);

    /**
     * Checks if a valid license exists in the cache, and if not, performs a fresh QOP check and/or license fetch,
     * depending on the current license state of the download
     * @return       true if the most recent QoP is available and we were able to install a valid license.
     *               Else false.
     */
    boolean refreshLicenseIfMissing(@Nonnull UserDownload download,
                                    @Nonnull LicenseOperationCause licenseOperationCause) throws LicenseQueryException;

    /** Synchronizes the license state of the given download. */
    boolean syncLicenseState(@Nonnull UserDownload download,
                             @Nonnull LicenseOperationCause licenseOperationCause) throws LicenseQueryException;

    /**
     * @return A boolean representing whether or not we have sufficient information to refresh licenses
     * at this time.
     */
    boolean canRefreshLicenses();

    /**
     * Performs the availability baseline.
     *
     * @param forceBaseline whether the baseline should be forced
     */
    void performAvailabilityBaseline(boolean forceBaseline);

    /** Makes an active download of a passive download.  */
    @Nonnull
    UserDownload makeActive(@Nonnull UserDownload download, @Nonnull MakeActiveCause cause);

    /**
     * Register a streaming download event listener
     * if there is an in-progress download exist.
     */
    void registerStreamingDownloadEventListener(@Nonnull UserDownload download,
                                                @Nonnull ContentSession session);

    /**
     * Updates a UserDownload with a new download quality. If the quality has not changed
     * then this is a harmless no-op that returns Optional.absent().
     *
     * Will take asset audio format into account during quality change.
     *
     * Returns an updated UserDownload instance, if needed.
     */
    Optional<UserDownload> changeQuality(@Nonnull UserDownload download,
                                         @Nonnull MediaQuality quality,
                                         @Nonnull AudioFormat audioFormat,
                                         @Nonnull ChangeQualityCause cause);

    /**
     * Updates a UserDownload's owning app specific id.
     */
    Optional<UserDownload> updateOwningAppSpecificId(@Nonnull final UserDownload download,
                                                     @Nonnull String appSpecificId,
                                                     @Nonnull final String owningAppId);

    /**
     * Records a new storage location for the download's content. It has the same
     * Optional-returning contract as updateOwningAppSpecificId, so a present result is the
     * instance to use afterwards.
     */
    Optional<UserDownload> updateDownloadPath(@Nonnull final UserDownload download,
                                                     @Nonnull File path);


    /**
     * Queues a user download for download and returns the entire info about the UserDownload created
     * from the request.
     */
    @Nonnull
    UserDownload queue(@Nonnull UserDownloadRequest request, @Nonnull QueueCause cause)
            throws UserDownloadRequest.IllegalUserDownloadRequestException,
            UserDownloadRequest.DuplicateUserDownloadRequestException;


    /**
     * Queues a set of user downloads for queueing/downloading.
     */
    @Nonnull
    ImmutableList<UserDownload> queue(@Nonnull ImmutableList<UserDownloadRequest> requests, @Nonnull QueueCause cause)
            throws UserDownloadRequest.IllegalUserDownloadRequestException,
            UserDownloadRequest.DuplicateUserDownloadRequestException;

    /**
     * Disables downloads.
     */
    void disable(@Nonnull DisableCause cause, @Nonnull String reason);

    void disable(DisableCause cause);

    /**
     * Enables downloads.
     */
    void enable(@Nonnull EnableCause cause, @Nonnull String reason);

    /**
     * Overload of enable that takes no free-text reason. Use the two-argument form when a reason
     * string should go with the cause.
     */
    void enable(@Nonnull EnableCause cause);

    /**
     * Marks a UserDownload as having been fully watched or not.
     */
    void markDownloadAsFullyWatched(@Nonnull UserDownload userDownload, boolean isFullyWatched);

    /**
     * Marks a UserDownload as errored.
     */
    Optional<UserDownload> markAsErrored(@Nonnull UserDownload userDownload,
                                         @Nonnull MediaErrorCode errorCode,
                                         @Nonnull MarkAsErroredCause cause);

    /**
     * Marks a UserDownload as errored and asks it to release its license.
     */
    Optional<UserDownload> releaseRightsAndDisableDownload(
            @Nonnull UserDownload userDownload,
            @Nonnull MediaErrorCode errorCode);

    /** Gets the {@link PauseCause}s causing the download to be waiting. */
    ImmutableSet<PauseCause> getDownloadWaitingCauses();

    /**
     * Updates the passed-in list of {@link DownloadDisplayMessage} and
     * returns the updated UserDownload.
     */
    Optional<UserDownload> updateDownloadDisplayMessage(
            @Nonnull final UserDownload msa,
            @Nonnull final ImmutableList<DownloadDisplayMessage> updatedDownloadDisplayMessageList);

    /**
     * Deletes a {@link DownloadDisplayMessage} from UserDownload msa object
     */
    void deleteDisplayMessage(@Nonnull final UserDownload msa,
                              @Nonnull DownloadDisplayMessage.MessageLocation location);

    /**
     * Updates cached title metadata for all downloads, as well as any new license logic
     * @param metadata    Download title metadata
     * @param offerIds    Offer IDs for the UserDownload
     */
    void updateMetadata(@Nonnull final UserDownloadMetadata metadata,
                        @Nonnull ImmutableMultimap<ContentType, OfferId> offerIds);

    /**
     * Initiates redownloads of an existing, fully downloaded UserDownload
     * @param oldDownload   A UserDownload to redownload
     * @param cause         The reason the old download is being redownloaded
     * @return              A new UserDownload for redownloading the old title
     */
    Optional<UserDownload> redownload(@Nonnull final UserDownload oldDownload,
                                      @Nonnull final RedownloadCause cause);

    /** Operation that will be executed when we are notified of a marketplace change request. */
    void handleAvMarketplaceChange(@Nonnull final User user);

    /**
     * Deletes a UserDownload. Returns
     * a mask of the new download or Optional.absent() if there was no such download or the download
     * could not be deleted for any reason. Generally this will result in another UserDownload
     * instance but not necessarily, as a user might want to not have downloaded anything anymore.
     */
    @Nonnull
    Optional<UserDownload> delete(@Nonnull UserDownload download, @Nonnull DeletionCause cause);

    /**
     * Adjusts the profile id of the given downloads to the requesting profile id
     * and returns the adjusted downloads.
     */
    ImmutableSet<UserDownload> adjustDownloadsProfileId(@Nonnull ImmutableSet<UserDownload> downloads,
            @Nonnull Optional<String> requestingProfileId);

    /** Refreshes the current download task. **/
    void refreshCurrentTask();

    /** Checks to see if the download is a readyNow download that can be streamed while being downloaded **/
    boolean isFreeReadyNowDownload(@Nonnull final UserDownload download);

    /** Checks to see if the download path of the download is available **/
    boolean isDownloadPathAvailable(@Nonnull final UserDownload download);

    /**
     * Checks to see if consume rights is enabled, the media type checks out,
     * and the respective rights manager ensures consumption of rights
     */
    void consumeRightIfNeeded(@Nonnull final UserDownload download);

    /**
     * Determines if an asset with a {@link UserDownload} matches a given ASIN.
     * @param asin A given ASIN
     */
    boolean matchesAsin(@Nonnull final UserDownload download, @Nonnull final String asin);

    /** Pauses a currently active download and returns a resume token.  */
    @Nonnull
    PauseToken pause(@Nonnull PauseCause cause);

    /**
     * Will resume the download manager if the {@link PauseToken} is valid and will
     * otherwise fail.
     */
    void resume(@Nonnull PauseToken token);

    /** Manually retries an errored download.  */
    @Nonnull
    Optional<UserDownload> retry(@Nonnull UserDownload errorDownload, @Nonnull RetryCause cause);

    /** Deletes downloads that no longer have an owner. */
    void deleteOrphanedDownloads();
}
