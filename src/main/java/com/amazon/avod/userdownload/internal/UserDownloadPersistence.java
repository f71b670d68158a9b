package com.amazon.avod.userdownload.internal;

import android.content.Context;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.core.InitializationErrorCode;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.Profiler.TraceLevel;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.threading.ProfiledLock.ThreadUsage;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadMetadata;
import com.amazon.avod.userdownload.UserDownloadMetadata.SeasonMetadata;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSet.Builder;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Stores, persists and retrieves records of downloads.
 *
 * This class delegates to {@link com.amazon.avod.userdownload.internal.UserDownloadDiskPersistence}, which handles
 * the persistence of records, and {@link UserDownloadMemoryCache}, which handles the in memory
 * representation of records. The contract of this class is then to synchronize actions against the record
 * store, which is logically one store composed of the memory cache and the disk persistence.
 */
public class UserDownloadPersistence {

    /**
     * Download States in which entries can be updated on the disk persistence store. Does not
     * include QUEUING and DELETED, because they don't exist on disk (QUEUING states haven't been
     * written yet and DELETED are deleted items).
     */
    public static final ImmutableSet<UserDownloadState> UPDATE_ALLOWED_STATES;

    static {
        // The allowed set is every state except DELETED and QUEUEING. A state added to the enum
        // later becomes updatable without any change here.
        final ImmutableSet<UserDownloadState> persistedState = ImmutableSet.of(UserDownloadState.DELETED, UserDownloadState.QUEUEING);
        UPDATE_ALLOWED_STATES = ImmutableSet.copyOf(Sets.difference(ImmutableSet.copyOf(UserDownloadState.values()), persistedState));
    }

    /**
     * Download States in which a record can be added. (Currently only QUEUING supported).
     */
    private static final ImmutableSet<UserDownloadState> ADD_ALLOWED_STATES = ImmutableSet.of(UserDownloadState.QUEUEING);

    /**
     * Download States in which a record can be removed. (Currently only DELETED).
     */
    private static final ImmutableSet<UserDownloadState> REMOVE_ALLOWED_STATES = ImmutableSet.of(UserDownloadState.DELETED);

    /** Used to share the upgrade sentinel file. */
    private final StorageHelper mStorageHelper;

    /** Handles getting data to/from disk persistence (database). */
    private final UserDownloadDiskPersistence mDiskPersistance;

    /**  Executor for writes to our disk persistence. All actions that mutate states of records
     * should be submitted so that we can ensure ordering between our simulation in
     * memory and the actual disk transactions.
     */
    private final ListeningExecutorService mPersistanceExecutor;

    /**
     * This is not final because it is assigned in initialize. It stays null until initialize
     * completes.
     */
    private UserDownloadMemoryCache mDownloadsMemoryCache;

    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /** Used to coordinate singular access to the memory cache. */
    private final ProfiledLock mLock = new ProfiledLock(this, ThreadUsage.ANY);


    /**
     * Allows the Executor to be customized.
     */
    public UserDownloadPersistence(@Nonnull final StorageHelper storageHelper,
                                   @Nonnull final UserDownloadDiskPersistence diskPersistence,
                                   @Nonnull final ListeningExecutorService persistanceExecutor) {
        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
        mDiskPersistance = Preconditions.checkNotNull(diskPersistence, "diskPersistance");
        mPersistanceExecutor = Preconditions.checkNotNull(persistanceExecutor, "persistanceExecutor");
    }

    /**
     * Constructor meant for production code. Creates an Executor that handles all writes
     * to Persistence. The Executor uses a single thread.
     *
     * @param storageHelper The current file storage helper. This is used to
     * share files.
     * @param diskPersistence A conduit to the disk store.
     */
    public UserDownloadPersistence(@Nonnull final StorageHelper storageHelper,
                                   @Nonnull final UserDownloadDiskPersistence diskPersistence) {
        // A single worker thread runs queued disk tasks one at a time, in submission order. With
        // more threads, an update or delete could reach disk before the insert it depends on, even
        // though memory applied them in order.
        this(storageHelper,
            diskPersistence,
            MoreExecutors.listeningDecorator(ExecutorBuilder
                    .newBuilderFor(UserDownloadPersistence.class).withFixedThreadPoolSize(1)
                    .withProfilerTraceLevel(TraceLevel.DEBUG).build()));
    }

    /**
     *  Initialize method. This initializes the {@link UserDownloadDiskPersistence} class so that
     *  it can be accessed to perform a reading/building of the {@link UserDownloadMemoryCache}.
     *
     * @param context AndroidContext backing the device.
     * @param sharedDownloadComponents Object holding the shared downloads components.
     *
     * @throws InitializationException if persistence store is not readable.
     */
    public void initialize(final @Nonnull Context context,
                           final @Nonnull DownloadSharedComponents sharedDownloadComponents)
                                throws InitializationException {
        Preconditions.checkNotNull(context, "context");

        // The latch allows 30 seconds for initialization. Every method that reads or changes
        // records calls checkInitialized first.
        mInitializationLatch.start(30, TimeUnit.SECONDS);

        // This reads from disk and may be an expensive operation.
        final UserDownloadMemoryCache cache;
        try {
            mDiskPersistance.initialize(context, sharedDownloadComponents);
            cache = mDiskPersistance.readAll();
        } catch (final RuntimeException e) {
            throw new InitializationException(InitializationErrorCode.
                    DOWNLOAD_PERSISTENCE_NOT_READABLE,
                "Unable to read downloads from persistence store", e);
        }

        ProfiledLock.Key key = mLock.lock("initialize");
        try {
            // The cache is assigned under mLock so any thread that later takes the lock sees the
            // fully read cache. Until this assignment the field is null, which is why every
            // accessor first calls checkInitialized.
            mDownloadsMemoryCache = cache;
        } finally {
            mLock.unlock(key);
        }

        mInitializationLatch.complete();
    }

    //=========================================================================================
    //
    // Get
    //
    //=========================================================================================

    /**
     *  Returns whether or not a download is contained in the memory cache or not.
     * @param userDownload UserDownload to be queried.
     *
     * @return true if present
     */
    public boolean contains(final @Nonnull UserDownload userDownload) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(userDownload, "userDownload");

        final ProfiledLock.Key key = mLock.lock("contains");
        try {
            // getIfPresent yields an Optional, so a miss is reported as false rather than null.
            return mDownloadsMemoryCache.getIfPresent(userDownload).isPresent();
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * @return All downloads in the downloads system.
     */
    @Nonnull
    public ImmutableSet<UserDownload> getAllDownloads() {
        mInitializationLatch.checkInitialized();

        final ProfiledLock.Key key = mLock.lock("getAllDownloads");
        try {
            return mDownloadsMemoryCache.getAllDownloads();
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * Filter the set of all downloads contained in the system using the filter provided in the
     * arguments. The resulting set is newly constructed based on the results of the filter.
     *
     * @param filter A google Predicate to filter objects.
     *
     * @return A set of UserDownload objects that matched the filter.
     */
    public ImmutableSet<UserDownload> getAllDownloads(@Nonnull final Predicate<UserDownload> filter) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(filter, "filter");

        TraceKey traceKey = Profiler.beginTrace(TraceLevel.DEBUG, "%s:getAllDownloads:%s",
                                                getClass().getSimpleName(),
                                                filter.getClass().getSimpleName());
        try {
            // Filtering runs over a copy taken under the lock, but the predicate itself runs
            // outside it, so a slow filter does not block other callers. Each trace is named after
            // the predicate's class.
            return ImmutableSet.copyOf(Sets.filter(getAllDownloads(), filter));
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * @param owningAppPackageName Package name of the app that owns the downloads.
     *
     * @return All downloads in the downloads system for the initiating app.
     */
    @Nonnull
    public ImmutableSet<UserDownload> getAllDownloadsForApp(
                                            @Nonnull final String owningAppPackageName) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(owningAppPackageName, "owningAppPackageName");

        final ImmutableSet<UserDownload> downloads;
        synchronized (mLock) {
            // getAllDownloads takes mLock itself. Filtering by owning package then runs on the
            // returned immutable set.
            downloads = getAllDownloads();
        }
        final Builder<UserDownload> builder = ImmutableSet.builder();
        for (final UserDownload download : downloads) {
            // The package name is compared exactly. Downloads owned by any other package,
            // including one differing only in case, are left out.
            if (download.getOwningAppPackageName().equals(owningAppPackageName)) {
                builder.add(download);
            }
        }
        return builder.build();
    }

    /**
     * Gets downloads for a specific asin, including downloads whose asin is an alias of it.
     *
     * @param asin the asin to return downloads for
     *
     * @return A Set of UserDownload objects for a particular ASIN.
     */
    @Nonnull
    public ImmutableSet<UserDownload> getAllDownloads(@Nonnull final String asin) {
        mInitializationLatch.checkInitialized();

        final ProfiledLock.Key key = mLock.lock("getAllDownloads:asin");
        try {
            final Builder<UserDownload> builder = ImmutableSet.builder();
            for (final UserDownload download : getAllDownloads()) {

                // The asin is not null-checked in this method. A null asin is rejected by the
                // checkNotNull in isAliasTitleIdentifier on the first download; with no downloads,
                // the method returns an empty set.
                if (isAliasTitleIdentifier(asin, download.getAsin())) {
                    builder.add(download);
                }
            }
            return builder.build();
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * Get all downloads for a particular season title asin.
     *
     * @param seasonTitleId Master season_title_identifier
     *
     * @return All downloads for a particular season asin.
     */
    @Nonnull
    public ImmutableSet<UserDownload> getAllDownloadsForSeason(@Nonnull final String seasonTitleId) {
        mInitializationLatch.checkInitialized();

        final ProfiledLock.Key key = mLock.lock("getAllDownloadsForSeason");
        try {
            final Builder<UserDownload> builder = ImmutableSet.builder();
            for (final UserDownload download : getAllDownloads()) {
                final Optional<SeasonMetadata> tvMetadataOption =
                                    download.getTitleMetadata().getSeasonMetadata();
                // Downloads without season metadata are skipped rather than failing the alias
                // check.
                if (tvMetadataOption.isPresent()
                    && isAliasTitleIdentifier(tvMetadataOption.get().getSeasonAsin(), seasonTitleId)) {
                    builder.add(download);
                }
            }

            return builder.build();
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * Gets downloads with a specific series asin, including aliases of it.
     *
     * @param seriesTitleId master series_title_identifier
     *
     * @return All downloads for a particular series asin.
     */
    @Nonnull
    public ImmutableSet<UserDownload> getAllDownloadsForSeries(@Nonnull final String seriesTitleId) {
        mInitializationLatch.checkInitialized();

        final ProfiledLock.Key key = mLock.lock("getAllDownloadsForSeries");
        try {

            final Builder<UserDownload> builder = ImmutableSet.builder();
            for (final UserDownload download : getAllDownloads()) {
                final Optional<SeasonMetadata> tvMetadataOption =
                                    download.getTitleMetadata().getSeasonMetadata();
                if (tvMetadataOption.isPresent()
                        && isAliasTitleIdentifier(tvMetadataOption.get().getSeriesAsin(),
                                                  seriesTitleId)) {
                    builder.add(download);
                }
            }

            return builder.build();

        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * @param inputDownload the download to look up
     *
     * @return The download stored in the memory cache for the input download, if present.
     */
    @Nonnull
    public Optional<UserDownload> getPersistedDownload(@Nonnull final UserDownload inputDownload) {
        mInitializationLatch.checkInitialized();
        // Checks that our assumptions regarding the method input values hold
        Preconditions.checkNotNull(inputDownload, "download");

        final ProfiledLock.Key key = mLock.lock("getPersistedDownload");
        try {
            final Optional<UserDownload> downloadOption =
                                            mDownloadsMemoryCache.getIfPresent(inputDownload);
            // The cached instance is returned, which may differ in state or metadata from the
            // download passed in. The input serves only as the lookup key.
            return downloadOption;
        } finally {
            mLock.unlock(key);
        }
    }

    /**
     * @param titleId1 Asin 1 to check for aliasing.
     * @param titleId2 Asin 2 to check for aliasing.
     *
     * @return True if the asins are alias identifiers of one another.
     */
    public boolean isAliasTitleIdentifier(@Nonnull final String titleId1,
                                          @Nonnull final String titleId2) {
        Preconditions.checkNotNull(titleId1, "titleId1");
        Preconditions.checkNotNull(titleId2, "titleId2");

        // Equal ids match without consulting the cache. For example, "A" against "A" is true,
        // while "A" against "B" depends on the cache's alias data.
        if (titleId1.equals(titleId2)) {
            return true;
        } else {
            return mDownloadsMemoryCache.isAliasTitleIdentifier(titleId1, titleId2);
        }
    }

    /*
     *=========================================================================================
     *
     * Add
     *
     *=========================================================================================
     */

    /**
     * Adds an initial UserDownload to the memory cache and submits the write to disk persistence.
     *
     * @param download the now completely constructed download (post resolution).
     * @param shortCodes the short codes to add, mapped by offer id type.
     *
     * @return {@link ListenableFuture} that can be blocked up on until the write to storage has
     * completed.
     *
     * @throws IllegalStateException if the required state information is not present.
     */
    ListenableFuture<UserDownload> add(@Nonnull final UserDownload download,
                                       @Nonnull final ImmutableMultimap<ContentType, OfferId> shortCodes) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(shortCodes, "offerAsinsForDownload");

        // Only QUEUEING records may be added. Any other state fails here, before the lock is
        // taken.
        final UserDownloadState state = download.getState();
        Preconditions.checkState(
                ADD_ALLOWED_STATES.contains(state),
                "Cannot add a download record with state %s (%s)", state, download);

        final ProfiledLock.Key key = mLock.lock("add");
        try {

            // This check runs under the lock, so no other thread can add the same download between
            // it and addAndResolve. A duplicate fails with IllegalStateException before the cache
            // or disk is touched.
            Preconditions.checkState(
                    !this.contains(download),
                    "Cannot add an item that is already present in persistence: %s",
                    download);

            // The offer lookups resolved while adding to memory are passed to the insert task, so
            // the disk row is written with the same lookups the cache holds.
            final ImmutableMap<ContentType, OfferIndex> offerAsinLookups =
                    mDownloadsMemoryCache.addAndResolve(download, shortCodes);

            // The write is queued while mLock is still held, so tasks reach the executor in the
            // same order their changes were applied to the memory cache. Moving the submit after
            // the unlock would let another thread's update be queued ahead of this insert.
            return mPersistanceExecutor.submit(
                    new InsertDiskPersistence(download, offerAsinLookups));
        } finally {
            mLock.unlock(key);
        }
    }

    /*
     *=========================================================================================
     *
     * Update
     *
     *=========================================================================================
     */


    /**
     * Updates a {@link UserDownload} in the memory cache and submits the update to disk persistence.
     *
     * @param userDownload the completely constructed download (post resolution).
     *
     * @throws IllegalStateException if the required state information is not present.
     */
    void update(final @Nonnull UserDownload userDownload) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(userDownload, "download");

        final UserDownloadState state = userDownload.getState();
        Preconditions.checkState(
                UPDATE_ALLOWED_STATES.contains(state),
                "Cannot update a download record with state %s (%s)", state, userDownload);

        final ProfiledLock.Key key = mLock.lock("update");
        try {

            Preconditions.checkState(this.contains(userDownload),
                    "Cannot update an item that is not already in persistence: %s",
                    userDownload);

            // Memory changes first, so readers see the new value at once while the disk write is
            // still pending. Unlike add and remove, no future is returned, so callers cannot wait
            // for this write.
            mDownloadsMemoryCache.update(userDownload);
            mPersistanceExecutor.submit(new UpdateDiskPersistence(userDownload));

        } finally {
            mLock.unlock(key);
        }
    }


    /**
     *  Upserts fields of the completely resolved {@link DrmRecord} into memory and disk persistence.
     *
     * @param drmAssetId The drm asset id to use to update records.
     * @param newDrmRecord The resolved object to update.
     */
    void updateDrmRecord(@Nonnull final String drmAssetId,
                         @Nonnull final DrmRecord newDrmRecord) {

        // Arguments are checked before initialization, so a null or empty id fails with
        // IllegalArgumentException even before the latch completes.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(drmAssetId),
                "null or empty drmAsset id");
        Preconditions.checkNotNull(newDrmRecord, "newDrmRecord");

        mInitializationLatch.checkInitialized();

        final ProfiledLock.Key key = mLock.lock("updateDrmRecord");
        try {

            final Builder<UserDownload> builder = new Builder<UserDownload>();

            // getAllDownloads returns an ImmutableSet, so replacing cache entries inside this loop
            // does not disturb the iteration.
            for (final UserDownload currentUserDownload : this.getAllDownloads()) {
                final Optional<String> drmId = currentUserDownload.getDrmAssetId();

                if (drmId.isPresent() && drmId.get().equals(drmAssetId)) {
                    builder.add(updateCachedDownloadDrmRecordLocked(currentUserDownload, newDrmRecord));

                }
            }

            final ImmutableSet<UserDownload> userDownloadsToPersist = builder.build();
            // Disk is written only when at least one cached download carries this drm asset id.
            // With no match, neither memory nor disk changes.
            if (!userDownloadsToPersist.isEmpty()) {
                mPersistanceExecutor.submit(new UpdateDrmRecordRunnable(
                        ImmutableSet.copyOf(userDownloadsToPersist),
                        drmAssetId,
                        newDrmRecord));
            }

        } finally {
            mLock.unlock(key);
        }
    }

    /**
     *  Updates the drm record of a download in the memory cache. Must be called while holding
     *  the lock.
     *
     * @param currentUserDownload The current download to update.
     * @param newDrmRecord The new record to save.
     * @return The updated UserDownload.
     */
    @Nonnull
    private UserDownload updateCachedDownloadDrmRecordLocked(
                                            @Nonnull final UserDownload currentUserDownload,
                                            @Nonnull final DrmRecord newDrmRecord) {
        // The cache entry is replaced here, but nothing is written to disk. The caller gathers the
        // returned downloads and queues one disk task for all of them.
        final UserDownload updatedDownload;
        DLog.devf("DWNLD Updating DRM record for download %s from %s to %s",
                  currentUserDownload,
                  currentUserDownload.getDrmRecord().orNull(),
                  newDrmRecord);
        updatedDownload = UserDownload.newBuilder(currentUserDownload)
                                      .setDrmRecord(Optional.of(newDrmRecord))
                                      .build();

        // The caller must hold mLock; this is reached only from the loop in updateDrmRecord.
        mDownloadsMemoryCache.update(updatedDownload);
        return updatedDownload;
    }


    /**
     *  Updates the season metadata for a collection of titles on a season. Ignores updates if
     *  the master identifiers have not been resolved. Also updates the title metadata to include
     *  the proper ids.
     *
     * @param seasonMetadata  The season metadata to update.
     * @param seasonOfferIds  The offers that make up the season.
     * @param seriesOfferIds  The offers that make up the series.
     */
    void updateSeasonMetadata(@Nonnull final SeasonMetadata seasonMetadata,
                              @Nonnull final ImmutableSet<OfferId> seasonOfferIds,
                              @Nonnull final ImmutableSet<OfferId> seriesOfferIds) {
        Preconditions.checkNotNull(seasonMetadata, "seasonMetadata");
        Preconditions.checkNotNull(seasonOfferIds, "seasonOffers");
        Preconditions.checkNotNull(seriesOfferIds, "seriesOffers");
        mInitializationLatch.checkInitialized();

        final ProfiledLock.Key key = mLock.lock("updateSeasonMetadata");
        try {

            final Optional<String> seriesTitleId =
                                    mDownloadsMemoryCache.getExistingMasterAsin(seriesOfferIds);
            // An absent or empty master asin both count as unresolved, and nothing is changed. If
            // the series resolves but the season below does not, the series map update made here
            // still stands.
            if (!seriesTitleId.isPresent() || seriesTitleId.get().isEmpty()) {
                return;
            }

            mDownloadsMemoryCache.updateMasterAsinMap(seriesOfferIds);

            final Optional<String> seasonTitleId =
                                mDownloadsMemoryCache.getExistingMasterAsin(seasonOfferIds);
            if (!seasonTitleId.isPresent() || seasonTitleId.get().isEmpty()) {
                return;
            }
            mDownloadsMemoryCache.updateMasterAsinMap(seasonOfferIds);

            // Matching goes through isAliasTitleIdentifier, so a download whose season asin is an
            // alias of the master season id is included as well as an exact match.
            final ImmutableSet<UserDownload> seasonDownloads = getAllDownloadsForSeason(
                    seasonTitleId.get());

            // No cached download belongs to this season, so no metadata is rewritten and no disk
            // task is queued.
            if (seasonDownloads.isEmpty()) {
                return;
            }

            final SeasonMetadata updatedSeasonMetadata;
            // Each download receives the caller's season metadata, but with the resolved master
            // season and series ids in place of whatever ids it carried.
            updatedSeasonMetadata = UserDownloadMetadata.newSeasonMetadataBuilder(seasonMetadata)
                                                        .setSeasonTitleId(seasonTitleId.get())
                                                        .setSeriesTitleId(seriesTitleId.get())
                                                        .build();

            /* Update cached season downloads */
            for (final UserDownload download : seasonDownloads) {

                final UserDownloadMetadata updatedTitleMetadata;
                updatedTitleMetadata =
                    UserDownloadMetadata.newBuilder(download.getTitleMetadata())
                                        .setSeasonMetadata(Optional.of(updatedSeasonMetadata))
                                        .build();

                final UserDownload diskDownload;
                diskDownload = UserDownload.newBuilder(download)
                                           .setTitleMetadata(updatedTitleMetadata)
                                           .build();

                DLog.devf("DWNLD Update season metadata for %s", diskDownload);
                /* Updates the memory cached value.*/
                mDownloadsMemoryCache.update(diskDownload);
            }
            // One task covers the whole season and is queued only after every memory update above,
            // still under the lock, to keep disk in order with memory.
            mPersistanceExecutor.submit(new UpdateSeasonAndSeriesInfo(
                        seasonDownloads,
                        new OfferIndex(seasonOfferIds, seasonTitleId.get()),
                        new OfferIndex(seriesOfferIds, seriesTitleId.get()),
                        seasonMetadata));

        } finally {
            mLock.unlock(key);
        }
    }

    /**
     *  Updates the metadata for a collection of titles in the offers list.
     *
     * @param titleMetadata The new metadata to use.
     * @param titleOfferIds The current offer ids to update using the metadata.
     */
    void updateTitleMetadata(@Nonnull final UserDownloadMetadata titleMetadata,
                             @Nonnull final ImmutableSet<OfferId> titleOfferIds) {
        Preconditions.checkNotNull(titleMetadata, "titleMetadata");
        Preconditions.checkNotNull(titleOfferIds, "titleOffers");
        mInitializationLatch.checkInitialized();

        final ProfiledLock.Key key = mLock.lock("updateTitleMetadata");
        try {
            final Optional<String> titleId;
            titleId = mDownloadsMemoryCache.getExistingMasterAsin(titleOfferIds);
            // An absent or empty master asin means the title is unresolved. The update is dropped
            // without touching the master asin map or any download.
            if (!titleId.isPresent() || titleId.get().isEmpty()) {
                return;
            }

            mDownloadsMemoryCache.updateMasterAsinMap(titleOfferIds);

            // This matches the master id itself and any asin the cache treats as its alias.
            final ImmutableSet<UserDownload> downloads = getAllDownloads(titleId.get());
            if (downloads.isEmpty()) {
                return;
            }

            final UserDownloadMetadata updatedTitleMetadata;
            // The new title metadata keeps the season metadata of whichever download the set
            // yields first, and every matched download then receives that same season metadata.
            updatedTitleMetadata =
                    UserDownloadMetadata.newBuilder(titleMetadata)
                            .setSeasonMetadata(
                                    downloads.iterator().next()
                                            .getTitleMetadata()
                                            .getSeasonMetadata())
                            .build();

            // The offer id strings become the title alias set of every matched download, replacing
            // any earlier alias set. Duplicate offer ids collapse in the set.
            final Set<String> titleOfferIdStrings = Sets.newHashSet();
            for (final OfferId titleOfferId : titleOfferIds) {
                titleOfferIdStrings.add(titleOfferId.getOfferId());
            }

            for (final UserDownload download : downloads) {
                final UserDownload updatedUserDownload;
                updatedUserDownload =
                        UserDownload.newBuilder(download)
                                .setTitleMetadata(updatedTitleMetadata)
                                .setTitleAliasSet(ImmutableSet.copyOf(titleOfferIdStrings))
                                .build();

                DLog.devf("DWNLD Update title metadata for %s", updatedUserDownload);
                mDownloadsMemoryCache.update(updatedUserDownload);
            }
            mPersistanceExecutor.submit(new UpdateTitleInfo(downloads,
                    new OfferIndex(titleOfferIds, titleId.get()), updatedTitleMetadata));
        } finally {
            mLock.unlock(key);
        }
    }

    /*
     *=========================================================================================
     *
     * Remove
     *
     *=========================================================================================
     */

    /**
     * Removes a UserDownload from the memory cache and submits its deletion from disk persistence.
     *
     * @param inputUserDownload the now completely constructed download (post resolution).
     *
     * @return {@link ListenableFuture} that can be blocked up on until the write to storage has
     * completed.
     *
     * @throws IllegalStateException if the required state information is not present.
     */
    ListenableFuture<UserDownload> remove(final UserDownload inputUserDownload) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(inputUserDownload, "download");

        // Only records already in the DELETED state can be removed. Callers must set that state
        // before calling remove.
        UserDownloadState state = inputUserDownload.getState();
        Preconditions.checkState(
                REMOVE_ALLOWED_STATES.contains(state),
                "Cannot remove a download record with state %s (%s)", state, inputUserDownload);

        final ProfiledLock.Key key = mLock.lock("remove");
        try {

            // Membership is checked directly against the cache here rather than through contains.
            // A download not in the cache fails with IllegalStateException and nothing is queued.
            Preconditions.checkState(
                    mDownloadsMemoryCache.getIfPresent(inputUserDownload).isPresent(),
                    "Cannot remove an item that is not already in persistence: %s",
                    inputUserDownload);

            // The record leaves memory immediately. The returned future completes only once the
            // disk delete has run on the executor.
            mDownloadsMemoryCache.remove(inputUserDownload);

            return mPersistanceExecutor.submit(new DeleteDiskPersistence(inputUserDownload));
        } finally {
            mLock.unlock(key);
        }

    }

    /**
     *  Updates the download in the memory cache and deletes the given display message record
     *  from the disk persistence store.
     *
     * @param download The download to update.
     * @param toDeleteMessage The message to delete.
     *
     */
    void deleteDisplayMessages(@Nonnull final UserDownload download,
                               @Nonnull final DownloadDisplayMessage toDeleteMessage) {

        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(toDeleteMessage, "toDeleteMessage");
        mInitializationLatch.checkInitialized();

        final UserDownloadState state = download.getState();
        // This uses the same state rule as update, so QUEUEING and DELETED downloads are rejected
        // before the lock is taken.
        Preconditions.checkState(
                UPDATE_ALLOWED_STATES.contains(state),
                "Cannot update a download record with state %s (%s)", state, download);

        final ProfiledLock.Key key = mLock.lock("deleteDisplayMessages");
        try {
            Preconditions.checkState(this.contains(download),
                    "Cannot update an item that is not already in persistence: %s",
                    download);

            // The caller's download replaces the cached one as given. On disk only the display
            // message record is deleted; the download row itself is not upserted.
            mDownloadsMemoryCache.update(download);
            mPersistanceExecutor.submit(new DeleteDisplayMessagesRecord(download, toDeleteMessage));

        } finally {
            mLock.unlock(key);
        }
    }

    private void createUpgradeSentinel(@Nonnull final File upgradeSentinel) {
        try {
            // createNewFile returns false when the file already exists. That case is turned into
            // an IOException so it takes the same handling path as a real I/O error.
            if (!upgradeSentinel.createNewFile()) {
                throw new IOException("Could not create file");
            }
            mStorageHelper.shareFile(upgradeSentinel);
        } catch (final IOException ioe) {
            Throwables2.propagateIfWeakMode("Downloads:Upgrade", ioe);
        }
    }

    /*
    *=========================================================================================
    *
    * Nested Classes
    *
    *=========================================================================================
    */

    /**
     *  Class for inserting a new record. Intended to be used from within a future of a Executor.
     */
    private final class InsertDiskPersistence implements Callable<UserDownload> {
        private final UserDownload mDownload;
        private final ImmutableMap<ContentType, OfferIndex> mOfferAsinLookups;

        InsertDiskPersistence(
                                        @Nonnull final UserDownload download,
                                        @Nonnull final ImmutableMap<ContentType, OfferIndex>
                                                                                  offerAsinLookups) {
            this.mDownload = Preconditions.checkNotNull(download, "download");
            this.mOfferAsinLookups = Preconditions.checkNotNull(offerAsinLookups,
                                                                      "offerAsinLookups");
            // This runs on the caller's thread inside add, so a wrong state throws from add before
            // anything is queued. It repeats the ADD_ALLOWED_STATES rule at the point where the
            // disk write is built.
            Preconditions.checkState(
                    download.getState() == UserDownloadState.QUEUEING,
                    "Records for new content may not be written from the %s state (%s)",
                    download.getState(), download);
        }

        @Override
        public UserDownload call() throws Exception {
            // Insertion uses upsert together with the offer lookups; updates call the overload
            // without them.
            mDiskPersistance.upsert(mDownload, mOfferAsinLookups);
            return mDownload;
        }

    }

    /**
     *  Disk persist class for updating an existing record. Use in {@link ListeningExecutorService}.
     */
    private final class UpdateDiskPersistence implements Callable<UserDownload> {
        private final UserDownload mDownload;

        UpdateDiskPersistence(final @Nonnull UserDownload download) {
            this.mDownload = download;

            // Both checks run when the task is built on the caller's thread. They still hold if
            // UPDATE_ALLOWED_STATES is ever widened.
            Preconditions.checkState(
                    download.getState() != UserDownloadState.DELETED,
                    "Records for deleted content should never be written to disk persistence (%s)",
                    download);

            Preconditions.checkState(
                    download.getState() != UserDownloadState.QUEUEING,
                    "Records for new records must be added before an update can be applied (%s)",
                    download);
        }

        @Override
        public UserDownload call() throws Exception {
            mDiskPersistance.upsert(mDownload);
            return mDownload;
        }
    }

    /**
     *  Disk persist class for removing a download from the db.
     */
    private final class DeleteDiskPersistence implements Callable<UserDownload> {

        private final UserDownload mUserDownload;

        DeleteDiskPersistence(final @Nonnull UserDownload userDownload) {
            this.mUserDownload = userDownload;
        }

        @Override
        public UserDownload call() throws Exception {
            // This removes the row from disk; the memory entry was removed before the task was
            // queued.
            mDiskPersistance.delete(mUserDownload);
            return mUserDownload;
        }
    }

    /**
     *  Disk persist class for deleting display messages.
     */
    private final class DeleteDisplayMessagesRecord implements Runnable {

        private final UserDownload mDownload;
        private final DownloadDisplayMessage mToDeleteMessage;

        DeleteDisplayMessagesRecord(@Nonnull final UserDownload download,
                                    @Nonnull final DownloadDisplayMessage toDeleteMessage) {
            mDownload = Preconditions.checkNotNull(download, "download");
            mToDeleteMessage = Preconditions.checkNotNull(toDeleteMessage, "toDeleteMessage");
        }

        @Override
        public void run() {
            mDiskPersistance.deleteDisplayMessageRecord(mDownload, mToDeleteMessage);
        }
    }

    /**
     *  Disk persist class for updating the mapping between titles and downloads.
     */
    private final class UpdateTitleInfo implements Runnable {

        private final ImmutableSet<UserDownload> mDownloads;
        private final OfferIndex mTitleIndex;
        private final UserDownloadMetadata mTitleMetadata;

        UpdateTitleInfo(@Nonnull final ImmutableSet<UserDownload> downloads,
                        @Nonnull final OfferIndex titleIndex,
                        final UserDownloadMetadata titleMetadata) {
            mDownloads = Preconditions.checkNotNull(downloads, "download");
            mTitleIndex = titleIndex;
            mTitleMetadata = titleMetadata;
        }

        @Override
        public void run() {
            mDiskPersistance.upsertTitleData(mDownloads, mTitleIndex, mTitleMetadata);
        }

    }

    /**
     *  Disk persist class for updating the mapping of titles to seasons as well as the series that
     *  they belong to.
     */
    private final class UpdateSeasonAndSeriesInfo implements Runnable {

        private final ImmutableSet<UserDownload> mDownloads;
        private final OfferIndex mSeasonIndex;
        private final OfferIndex mSeriesIndex;
        private final SeasonMetadata mSeasonMetadata;

        UpdateSeasonAndSeriesInfo(@Nonnull final ImmutableSet<UserDownload> downloads,
                                  @Nonnull final OfferIndex seasonIndex,
                                  @Nonnull final OfferIndex seriesIndex,
                                  final SeasonMetadata seasonMetadata) {
            mDownloads = Preconditions.checkNotNull(downloads, "download");
            mSeasonIndex = seasonIndex;
            mSeriesIndex = seriesIndex;
            mSeasonMetadata = seasonMetadata;

        }

        @Override
        public void run() {
            mDiskPersistance.upsertSeasonAndSeriesData(mDownloads,
                                                 mSeasonIndex,
                                                 mSeriesIndex,
                                                 mSeasonMetadata);
        }
    }


    /**
     *  Disk persist class for updating the DRM information of downloads sharing a drm asset id.
     */
    private final class UpdateDrmRecordRunnable implements Runnable {

        private final ImmutableSet<UserDownload> mDownloads;
        private final String mDrmAssetId;
        private final DrmRecord mDrmRecord;

        UpdateDrmRecordRunnable(@Nonnull final ImmutableSet<UserDownload> downloads,
                                @Nonnull final String drmAssetId,
                                @Nonnull final DrmRecord drmRecord) {
            mDownloads = Preconditions.checkNotNull(downloads, "download");
            mDrmAssetId = Preconditions.checkNotNull(drmAssetId, "drmAssetId");
            mDrmRecord = Preconditions.checkNotNull(drmRecord, "drmRecord");

        }

        @Override
        public void run() {
            mDiskPersistance.updateDrmRecord(mDownloads, mDrmAssetId, mDrmRecord);
        }

    }

}
