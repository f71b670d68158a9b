/*
 * Routes every download-manager operation through argument checks and a Profiler trace to its
 * collaborators. State changes go to the UserDownloadExecutor, stored-download queries go to
 * UserDownloadPersistence, and license questions go to a helper. Setup runs in two phases, each
 * bracketed by its own InitializationLatch. initialize prepares the location config, persistence,
 * executor and orphan manager, then registers a rights-release listener and a refresh broadcast
 * receiver. initializeWithMediaComponents builds the license helper and hands it to the executor.
 * Methods that read the helper first block on the media latch, so they wait until the second phase
 * has assigned it.
 */
package com.amazon.avod.userdownload.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.Profiles;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadErrorConverter;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadMetadata;
import com.amazon.avod.userdownload.UserDownloadRequest;
import com.amazon.avod.userdownload.UserDownloadState;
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
import com.amazon.avod.userdownload.rights.RightsManager;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.File;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.inject.Provider;

/**
 * A default implementation of the {@link DownloadManager}.
 */
public class DefaultDownloadManager implements DownloadManager {
    /**
     * Latch for the first setup phase. Within this class only initialize starts and completes it,
     * and no method here waits on it.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * Separate latch for the media phase, named from the runtime class, so this class yields
     * "DefaultDownloadManager:Media". The license methods block on this one before reading
     * mUserDownloadLicenseHelper.
     */
    private final InitializationLatch mInitializationLatchMedia = new InitializationLatch(String.format(
            "%s:%s", getClass().getSimpleName(), "Media"));

    /**
     * Answers the read-only queries, such as all downloads, downloads by asin, season or series,
     * and alias matching. It is initialized with the context and shared components.
     */
    private final UserDownloadPersistence mUserDownloadPersistence;
    /**
     * Receives nearly every state-changing call, including queue, delete, retry, pause, metadata
     * and DRM record updates. It also receives both phases of setup.
     */
    private final UserDownloadExecutor mUserDownloadExecutor;
    /**
     * Supplies the event reporter, the location config set up in initialize, and the availability
     * cache used by isDownloadPathAvailable.
     */
    private final DownloadSharedComponents mSharedComponents;
    /**
     * Read from the shared components once at construction. The same instance goes to the orphan
     * manager, getEventReporter and every playback reporter.
     */
    private final UserDownloadEventReporter mDownloadEventReporter;
    private final RightsManager mRightsManager;
    /**
     * Used only in initializeWithMediaComponents, where it builds mUserDownloadLicenseHelper from
     * the supplied license manager and mRightsManager.
     */
    private final UserDownloadLicenseHelper.Factory mLicenseHelperFactory;
    /**
     * Set up after the executor in initialize, because it receives that executor.
     * deleteOrphanedDownloads later calls it directly.
     */
    private final OrphanedDownloadsManager mOrphanedDownloadsManager;
    /**
     * Gives the package name used as the default owner or host in disable, enable and
     * updateDownloadPath. It also registers the refresh broadcast receiver.
     */
    private final Context mContext;

    /**
     * Not final and null until initializeWithMediaComponents assigns it. Every reader in this
     * class first waits on mInitializationLatchMedia, so none sees it unset.
     */
    private UserDownloadLicenseHelper mUserDownloadLicenseHelper;

    /**
     * Only null-checks and stores the collaborators. No I/O or registration happens until
     * initialize is called.
     */
    DefaultDownloadManager(@Nonnull  final DownloadSharedComponents sharedComponents,
                           @Nonnull final UserDownloadPersistence userDownloadPersistence,
                           @Nonnull final UserDownloadExecutor userDownloadExecutor,
                           @Nonnull final RightsManager rightsManager,
                           @Nonnull final UserDownloadLicenseHelper.Factory licenseHelperFactory,
                           @Nonnull final OrphanedDownloadsManager orphanedDownloadsManager,
                           @Nonnull final Context context) {
        mSharedComponents = Preconditions.checkNotNull(sharedComponents, "sharedComponents");
        // Runs after the null check above, so a null sharedComponents fails there with the name
        // "sharedComponents" rather than with a bare exception on this call.
        mDownloadEventReporter = mSharedComponents.getEventReporter();
        mUserDownloadPersistence = Preconditions.checkNotNull(userDownloadPersistence, "userDownloadPersistence");
        mUserDownloadExecutor = Preconditions.checkNotNull(userDownloadExecutor, "userDownloadExecutor");
        mRightsManager = Preconditions.checkNotNull(rightsManager, "rightsManager");
        mLicenseHelperFactory = Preconditions.checkNotNull(licenseHelperFactory, "licenseHelperFactory");
        mOrphanedDownloadsManager = Preconditions.checkNotNull(orphanedDownloadsManager, "orphanedDownloadsManager");
        mContext = Preconditions.checkNotNull(context, "context");
    }

    @Override
    public void initialize() throws InitializationException {
        // The latch gets 120 seconds as its timeout. The same value, 120 seconds, is used for the
        // media phase.
        final long timeout = 120L;
        final TimeUnit units = TimeUnit.SECONDS;
        mInitializationLatch.start(timeout, units);

        // The location config is initialized first, before persistence receives the shared
        // components that hold it.
        mSharedComponents.getLocationConfig().initialize();

        // Persistence is prepared before the executor and the orphan manager, so both are started
        // after the store they work against.
        mUserDownloadPersistence.initialize(mContext, mSharedComponents);

        mUserDownloadExecutor.initialize();

        // Comes after the executor is initialized, because the orphan manager receives that
        // executor along with the rights manager and reporter.
        mOrphanedDownloadsManager.initialize(mRightsManager, mUserDownloadExecutor, mDownloadEventReporter);

        // The latch completes before the listener and receiver are registered, so those two steps
        // fall outside the timed section.
        mInitializationLatch.complete();

        // After each completed rights release, the listener looks for a download errored with
        // NO_AVAILABLE_DOWNLOAD_RIGHTS and retries one of them.
        mRightsManager.addReleaseRightsEventCompletionListener(new ReleaseRightsForDownloadRetryListener());

        BroadcastReceiver receiver = new UserDownloadManager.DownloadRetryBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("com.amazon.avod.ACTION_REFRESH_DOWNLOAD_TASK");
        // Registers with a null broadcast permission and a null Handler. Android then requires no
        // permission from senders and runs onReceive on the main thread. Each call to initialize
        // registers a new receiver.
        mContext.registerReceiver(receiver, intentFilter, null, null);
    }

    /**
     * Second setup phase, which supplies the media-side pieces: executor factory, fetcher plugins
     * and license manager. Until it completes, the license methods below block.
     */
    @Override
    public void initializeWithMediaComponents(@Nonnull final DownloadExecutorFactory downloadExecutorFactory,
            @Nonnull final ImmutableList<Provider<? extends ContentFetcherPlugin>> downloadPlugins,
            @Nonnull final DownloadLicenseManager downloadLicenseManager) throws InitializationException{
        final long timeout = 120L;
        final TimeUnit units = TimeUnit.SECONDS;
        mInitializationLatchMedia.start(timeout, units);

        // The helper is assigned before the media latch completes, so any thread released by the
        // latch sees a non-null helper.
        mUserDownloadLicenseHelper = mLicenseHelperFactory.createHelper(downloadLicenseManager, mRightsManager);
        // The executor gets the same helper instance this class uses, so both share one license
        // path.
        mUserDownloadExecutor.initializeWithMediaComponents(downloadExecutorFactory, downloadPlugins,
                mUserDownloadLicenseHelper);
        mInitializationLatchMedia.complete();

        // Prompts the executor right after the media components are in place. This is the same
        // call that refreshCurrentTask exposes.
        mUserDownloadExecutor.refreshCurrentTask();
    }

    /**
     * Plain pass-through with no trace, null check or latch wait.
     */
    @Override
    public void refreshCurrentTask() {
        mUserDownloadExecutor.refreshCurrentTask();
    }

    /**
     * Attaches the download to a live content session through the executor. No trace is recorded
     * for this call.
     */
    @Override
    public void registerStreamingDownloadEventListener(@Nonnull final UserDownload userDownload,
            @Nonnull final ContentSession contentSession) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(contentSession, "session");
        mUserDownloadExecutor.registerStreamingDownloadEventListener(userDownload, contentSession);
    }

    /**
     * Queues a whole batch under a single INFO trace. Exceptions for illegal or duplicate requests
     * come from the executor and propagate unchanged, and the finally block still ends the trace.
     */
    @Override
    @Nonnull
    public ImmutableList<UserDownload> queue(@Nonnull final ImmutableList<UserDownloadRequest> requests,
                                             @Nonnull final QueueCause cause)
            throws UserDownloadRequest.IllegalUserDownloadRequestException,
            UserDownloadRequest.DuplicateUserDownloadRequestException {
        Preconditions.checkNotNull(requests, "request");
        Preconditions.checkNotNull(cause, "cause");
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:queue", getClass().getSimpleName());
        try {
            return mUserDownloadExecutor.queue(requests, cause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Single-request form. It uses the same "queue" trace name as the batch form, so the two are
     * not told apart in profiling.
     */
    @Override
    @Nonnull
    public UserDownload queue(@Nonnull final UserDownloadRequest request, @Nonnull final QueueCause cause)
            throws UserDownloadRequest.IllegalUserDownloadRequestException,
            UserDownloadRequest.DuplicateUserDownloadRequestException {
        Preconditions.checkNotNull(request, "request");
        Preconditions.checkNotNull(cause, "cause");
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:queue", getClass().getSimpleName());
        try {
            return mUserDownloadExecutor.queue(request, cause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Returns the UserDownload the executor hands back, not the argument, so callers use the
     * returned instance.
     */
    @Override
    @Nonnull
    public UserDownload makeActive(@Nonnull final UserDownload download, @Nonnull final MakeActiveCause cause) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(cause, "cause");
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:makeActive", getClass().getSimpleName());
        try {
            return mUserDownloadExecutor.makeActive(download, cause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * All four arguments are required. The Optional result comes straight from the executor, and
     * this method adds no meaning to an absent value.
     */
    @Override
    @Nonnull
    public Optional<UserDownload> changeQuality(@Nonnull final UserDownload download,
                    @Nonnull final MediaQuality downloadQualityOption,
                    @Nonnull final AudioFormat audioFormat,
                    @Nonnull final ChangeQualityCause cause) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(downloadQualityOption, "downloadQualityOption");
        Preconditions.checkNotNull(audioFormat, "audioFormat");
        Preconditions.checkNotNull(cause, "cause");
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:changeQuality", getClass().getSimpleName());
        try {
            return mUserDownloadExecutor.changeQuality(download, downloadQualityOption, audioFormat, cause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Traced pass-through to the executor, which decides what a redownload changes.
     */
    @Override
    @Nonnull
    public Optional<UserDownload> redownload(@Nonnull final UserDownload download,
                                             @Nonnull final RedownloadCause cause) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(cause, "cause");
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:redownload", getClass().getSimpleName());
        try {
            return mUserDownloadExecutor.redownload(download, cause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Returns whatever Optional the executor gives for the deleted download. The trace ends even
     * if the executor throws.
     */
    @Override
    @Nonnull
    public Optional<UserDownload> delete(@Nonnull final UserDownload download, @Nonnull final DeletionCause cause) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(cause, "cause");
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:delete", getClass().getSimpleName());
        try {
            return mUserDownloadExecutor.delete(download, cause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Takes an error code rather than a cause object. The executor both releases rights and
     * disables the download.
     */
    @Override
    @Nonnull
    public Optional<UserDownload> releaseRightsAndDisableDownload(@Nonnull final UserDownload download,
                                                                  @Nonnull final MediaErrorCode errorCode) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(errorCode, "errorCode");
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:releaseRightsAndDisableDownload",
                getClass().getSimpleName());
        try {
            return mUserDownloadExecutor.releaseRightsAndDisableDownload(download, errorCode);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Also used by the inner rights-release listener, so those retries are traced and null-checked
     * the same way.
     */
    @Override
    @Nonnull
    public Optional<UserDownload> retry(@Nonnull final UserDownload download,
                                        @Nonnull final RetryCause cause) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(cause, "cause");
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:retry", getClass().getSimpleName());
        try {
            return mUserDownloadExecutor.retry(download, cause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Read calls are traced at DEBUG level, while state changes use INFO.
     */
    @Override
    @Nonnull
    public ImmutableSet<UserDownload> getAllDownloadsForAllUsers() {
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:getAllDownloadsForAllUsers",
                getClass().getSimpleName());
        try {
            return mUserDownloadPersistence.getAllDownloads();
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * The trace name adds the filter's class simple name after "getAllDownloads", so each filter
     * type shows up separately in profiles.
     */
    @Override
    @Nonnull
    public ImmutableSet<UserDownload> getDownloads(@Nonnull final UserDownloadFilter filter) {
        Preconditions.checkNotNull(filter, "filter");
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:getAllDownloads:%s", getClass().getSimpleName(),
                filter.getClass().getSimpleName());
        try {
            return mUserDownloadPersistence.getAllDownloads(filter);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Builds on getDownloads, so a second DEBUG trace nests inside this one.
     */
    @Override
    @Nonnull
    public Optional<UserDownload> getDownload(@Nonnull final UserDownloadFilter filter) {
        Preconditions.checkNotNull(filter, "filter");
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:getDownload:%s", getClass().getSimpleName(),
                filter.getClass().getSimpleName());
        try {
            ImmutableSet<UserDownload> matchedDownloads = getDownloads(filter);
            // Allows at most one match. When two or more match, the weak state check reports it
            // and execution continues past it to first().
            Preconditions2.checkStateWeakly(matchedDownloads.size() < 2,
                    "More than one download matched filter %s when only 0 or 1 are allowed to match",
                    filter.getClass().getSimpleName());
            // FluentIterable.first returns absent for an empty set. Otherwise it returns the first
            // element in ImmutableSet iteration order, which is insertion order.
            return FluentIterable.from(matchedDownloads).first();
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Narrows by asin in persistence first, then applies the filter in memory. Iterables.tryFind
     * returns the first download that passes, or absent if none does.
     */
    @Override
    @Nonnull
    public Optional<UserDownload> getDownloadForAsin(@Nonnull final String asin,
                                                     @Nonnull final UserDownloadFilter filter) {
        Preconditions.checkNotNull(asin, "asin");
        Preconditions.checkNotNull(filter, "filter");
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:getDownloadForAsin:filter",
                getClass().getSimpleName());
        try {
            Iterable<UserDownload> downloadsForAsin = mUserDownloadPersistence.getAllDownloads(asin);
            return Iterables.tryFind(downloadsForAsin, filter);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Loads every download for the season and then filters in memory. ImmutableSet.copyOf turns
     * Guava's lazy filtered view into a fixed set before the trace ends.
     */
    @Nonnull
    @Override
    public ImmutableSet<UserDownload> getDownloadsForSeason(@Nonnull final String seasonAsin,
            @Nonnull UserDownloadFilter filter) {
        Preconditions.checkNotNull(seasonAsin, "seasonAsin");
        Preconditions.checkNotNull(filter, "filter");
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:getDownloadsForSeason:filter",
                getClass().getSimpleName());
        try {
            final ImmutableSet<UserDownload> seasonDownloads =
                    mUserDownloadPersistence.getAllDownloadsForSeason(seasonAsin);
            return ImmutableSet.copyOf(Iterables.filter(seasonDownloads, filter));
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Same pattern as the season query, but over all downloads for the series asin.
     */
    @Nonnull
    @Override
    public ImmutableSet<UserDownload> getDownloadsForSeries(
            @Nonnull final String seriesAsin,
            @Nonnull UserDownloadFilter filter) {
        Preconditions.checkNotNull(seriesAsin, "seriesAsin");
        Preconditions.checkNotNull(filter, "filter");
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:getDownloadsForSeries:filter",
                getClass().getSimpleName());
        try {
            final ImmutableSet<UserDownload> seriesDownloads =
                    mUserDownloadPersistence.getAllDownloadsForSeries(seriesAsin);
            return ImmutableSet.copyOf(Iterables.filter(seriesDownloads, filter));
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Answered by the shared availability cache, with no persistence read and no trace.
     */
    @Override
    public boolean isDownloadPathAvailable(@Nonnull final UserDownload userDownload) {
        Preconditions.checkNotNull(userDownload, "userDownload");
        return mSharedComponents.getAvailabilityCache().isDownloadAvailable(userDownload);
    }

    /**
     * Persistence compares the download's asin with the given one as title identifiers that can be
     * aliases, rather than by plain string equality.
     */
    @Override
    public boolean matchesAsin(@Nonnull final UserDownload userDownload, @Nonnull final String asin) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(asin, "asin");
        return mUserDownloadPersistence.isAliasTitleIdentifier(userDownload.getAsin(), asin);
    }

    /**
     * Uses this app's package name as the host package.
     */
    @Override
    public void disable(DisableCause cause) {
        disable(cause, mContext.getPackageName());
    }

    /**
     * The host package name is passed on with the cause to the executor. The null-check message
     * calls it "appPackageName".
     */
    @Override
    public void disable(@Nonnull final DisableCause cause, @Nonnull final String sdkHostPackageName) {
        Preconditions.checkNotNull(cause, "cause");
        Preconditions.checkNotNull(sdkHostPackageName, "appPackageName");
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:disable", getClass().getSimpleName());
        try {
            mUserDownloadExecutor.disable(cause, sdkHostPackageName);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Mirrors disable, using this app's package name.
     */
    @Override
    public void enable(@Nonnull final EnableCause cause) {
        enable(cause, mContext.getPackageName());
    }

    /**
     * Traced pass-through of cause and host package to the executor.
     */
    @Override
    public void enable(@Nonnull final EnableCause cause, @Nonnull final String sdkHostPackageName) {
        Preconditions.checkNotNull(cause, "cause");
        Preconditions.checkNotNull(sdkHostPackageName, "appPackageName");
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:enable", getClass().getSimpleName());
        try {
            mUserDownloadExecutor.enable(cause, sdkHostPackageName);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Returns the token the executor creates. That token is what resume later takes back.
     */
    @Override
    @Nonnull
    public PauseToken pause(@Nonnull final PauseCause cause) {
        Preconditions.checkNotNull(cause, "cause");
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:pause", getClass().getSimpleName());
        try {
            return mUserDownloadExecutor.pause(cause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Only the token is passed on, and the executor decides what state it restores.
     */
    @Override
    public void resume(@Nonnull final PauseToken token) {
        Preconditions.checkNotNull(token, "token");
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:resume", getClass().getSimpleName());
        try {
            mUserDownloadExecutor.resume(token);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * The trace name says "getDownloadWaitingCause" while the executor method is getPauseStatus.
     * The set returned holds PauseCause values.
     */
    @Override
    @Nonnull
    public ImmutableSet<PauseCause> getDownloadWaitingCauses() {
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:getDownloadWaitingCause",
                getClass().getSimpleName());
        try {
            return mUserDownloadExecutor.getPauseStatus();
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Direct call to the orphan manager, with no trace.
     */
    @Override
    public void deleteOrphanedDownloads() {
        mOrphanedDownloadsManager.clearOrphanedDownloads();
    }

    /**
     * The user is null-checked here, and the executor handles the marketplace change inside an
     * INFO trace.
     */
    @Override
    public void handleAvMarketplaceChange(@Nonnull final User user) {
        Preconditions.checkNotNull(user, "user");
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:handleAvMarketplaceChange",
                getClass().getSimpleName());
        try {
            mUserDownloadExecutor.handleAvMarketplaceChange(user);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Blocks until the media phase completes, then reports whether the license helper has
     * licensing turned on.
     */
    @Override
    public boolean canRefreshLicenses() {
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        return mUserDownloadLicenseHelper.isLicensingEnabled();
    }

    /**
     * Handles a license error reported during playback. The executor always records the error code
     * first. A license sync follows only for certain codes, and a failed sync does not reach the
     * caller.
     */
    @Override
    public void onPlaybackLicenseError(@Nonnull final UserDownload userDownload,
                                       @Nonnull final LicenseQueryException ex,
                                       @Nonnull final LicenseOperationCause cause) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(ex, "ex");
        Preconditions.checkNotNull(cause, "cause");

        mUserDownloadExecutor.handleLicenseError(userDownload, ex.getErrorCode());

        // Example: OFFLINE_LICENSE_MISSING, or any code in the base license expiry set, leads to
        // handleLicenseError and then syncLicenseState. Any other code stops after
        // handleLicenseError.
        if (ex.getErrorCode() == DrmErrorCode.OFFLINE_LICENSE_MISSING
                || UserDownloadErrorConverter.getBaseLicenseExpiryCodes().contains(ex.getErrorCode())) {
            try {
                // Calls the executor directly, not this class's traced syncLicenseState, so no
                // extra trace is recorded.
                mUserDownloadExecutor.syncLicenseState(userDownload, cause);
            } catch (LicenseQueryException lqe) {
                // A failed sync is only logged as a warning, so onPlaybackLicenseError never
                // throws LicenseQueryException.
                DLog.warnf("DWNLD Sync with store failed: %s", lqe);
            }
        }
    }

    /**
     * Waits on the media latch, then lets the helper decide and perform the refresh. This method
     * has no null checks or trace of its own.
     */
    @Override
    public boolean refreshLicenseIfAllowed(@Nonnull final UserDownload download,
                                           @Nonnull final LicenseOperationCause cause)
            throws LicenseQueryException {
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        try {
            return mUserDownloadLicenseHelper.refreshLicenseIfAllowed(download, cause);
        } catch (final LicenseQueryException ex) {
            // The executor sees the failing error code before the same exception is rethrown, so
            // caller and executor both learn of the failure.
            mUserDownloadExecutor.handleLicenseError(download, ex.getErrorCode());
            throw ex;
        }
    }

    /**
     * Same flow as refreshLicenseIfAllowed but through the helper's missing-license check. A
     * failure is recorded with the executor and then rethrown.
     */
    @Override
    public boolean refreshLicenseIfMissing(@Nonnull final UserDownload download,
                                           @Nonnull final LicenseOperationCause cause)
            throws LicenseQueryException {
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        try {
            return mUserDownloadLicenseHelper.refreshLicenseIfMissing(download, cause);
        } catch (final LicenseQueryException ex) {
            mUserDownloadExecutor.handleLicenseError(download, ex.getErrorCode());
            throw ex;
        }
    }

    /**
     * Returns the executor's Optional for the errored download, inside an INFO trace.
     */
    @Override
    public Optional<UserDownload> markAsErrored(@Nonnull final UserDownload userDownload,
                                       @Nonnull final MediaErrorCode mediaErrorCode,
                                       @Nonnull final MarkAsErroredCause cause) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(mediaErrorCode, "mediaErrorCode");
        Preconditions.checkNotNull(cause, "cause");
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:markAsErrored", getClass().getSimpleName());
        try {
            return mUserDownloadExecutor.markAsErrored(userDownload, mediaErrorCode, cause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Sends the offer IDs matching the metadata's own content type to the executor. Season
     * metadata, when present, gets the SEASON and SERIES offer IDs.
     */
    @Override
    public void updateMetadata(@Nonnull final UserDownloadMetadata downloadMetadata,
                               @Nonnull final ImmutableMultimap<ContentType, OfferId> allOfferIds) {
        Preconditions.checkNotNull(downloadMetadata, "downloadMetadata");
        Preconditions.checkNotNull(allOfferIds, "allOfferIds");
        // ImmutableMultimap.get returns an empty collection for a missing key, so a content type
        // with no offer IDs passes an empty set, not null.
        mUserDownloadExecutor.updateDownloadMetadata(downloadMetadata,
                ImmutableSet.copyOf(allOfferIds.get(downloadMetadata.getContentType())));
        // Without season metadata, only the title-level update runs, and the SEASON and SERIES
        // entries are ignored.
        if (downloadMetadata.getSeasonMetadata().isPresent()) {
            mUserDownloadExecutor.updateSeasonMetadata(downloadMetadata.getSeasonMetadata().get(),
                    ImmutableSet.copyOf(allOfferIds.get(ContentType.SEASON)),
                    ImmutableSet.copyOf(allOfferIds.get(ContentType.SERIES)));
        }
    }

    /**
     * The flag passes straight through, and the executor decides what to recheck for each value.
     */
    @Override
    public void performAvailabilityBaseline(final boolean allDownloads) {
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:performAvailabilityBaseline",
                getClass().getSimpleName());
        try {
            mUserDownloadExecutor.performAvailabilityBaseline(allDownloads);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Traced, null-checked version of the sync. Unlike the call inside onPlaybackLicenseError, a
     * LicenseQueryException propagates to the caller.
     */
    @Override
    public boolean syncLicenseState(@Nonnull final UserDownload userDownload,
                                    @Nonnull final LicenseOperationCause cause) throws LicenseQueryException {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(cause, "cause");
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:syncLicenseState",
                getClass().getSimpleName());
        try {
            return mUserDownloadExecutor.syncLicenseState(userDownload, cause);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Needs the license helper, so it blocks until the media phase completes.
     */
    @Override
    public boolean isFreeReadyNowDownload(@Nonnull final UserDownload userDownload) {
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        return mUserDownloadLicenseHelper.isFreeReadyNowDownload(userDownload);
    }

    /**
     * Also waits on the media latch, then has the helper decide whether a right is consumed.
     */
    @Override
    public void consumeRightIfNeeded(@Nonnull final UserDownload userDownload) {
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        mUserDownloadLicenseHelper.consumeRightIfNeeded(userDownload);
    }

    /**
     * Untraced pass-through that stores the DRM record under the given string key.
     */
    @Override
    public void upsertToDrmPersistence(@Nonnull final String oidString, @Nonnull final DrmRecord record) {
        mUserDownloadExecutor.upsertToDrmPersistence(oidString, record);
    }

    /**
     * Logs the key, the number of records and the records themselves at dev level, then returns
     * the executor's set unchanged.
     */
    @Override
    @Nonnull
    public Set<DrmPersistenceInfo> getLicenseRecordsFromDrmPersistence(String key) {
        Set<DrmPersistenceInfo> records = mUserDownloadExecutor.getFromDrmPersistence(key);
        DLog.devf("DWNLD DrmPersistence.getLicenseRecordsFromDrmPersistence(%s) returning %d entries: %s",
                key, records.size(), records);
        return records;
    }

    /**
     * Same logging pattern as the keyed lookup, without a key.
     */
    @Override
    @Nonnull
    public Set<DrmPersistenceInfo> getAllRecords() {
        Set<DrmPersistenceInfo> records = mUserDownloadExecutor.getAllRecords();
        DLog.devf("DWNLD DrmPersistence.getAllRecords() returning %d entries: %s",
                records.size(), records);
        return records;
    }

    /**
     * Returns the reporter cached at construction.
     */
    @Override
    @Nonnull
    public UserDownloadEventReporter getEventReporter() {
        return this.mDownloadEventReporter;
    }

    /**
     * Builds a new reporter on each call, tied to this download and the shared event reporter.
     */
    @Override
    @Nonnull
    public UserDownloadPlaybackReporter getReporterForPlaybackRequest(@Nonnull final UserDownload userDownload) {
        return new UserDownloadPlaybackReporter(userDownload, mDownloadEventReporter);
    }

    private static boolean isDownloadPersistenceUpdateable(final UserDownload userDownload) {
        return UserDownloadPersistence.UPDATE_ALLOWED_STATES.contains(userDownload.getState());
    }

    /**
     * Sets the new path together with this app's package name as the owner, so the app making the
     * move becomes the owner.
     */
    @Override
    @Nonnull
    public Optional<UserDownload> updateDownloadPath(@Nonnull final UserDownload userDownload,
                                                     @Nonnull final File newAbsolutePath) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(newAbsolutePath, "newAbsolutePath");
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:downloadPathUpdate", getClass().getSimpleName());
        try {
            return mUserDownloadExecutor.updatePathAndOwner(userDownload, newAbsolutePath,
                    mContext.getPackageName());
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Unlike updateDownloadPath, the requesting package comes from the caller, not from the
     * context.
     */
    @Override
    @Nonnull
    public Optional<UserDownload> updateOwningAppSpecificId(@Nonnull final UserDownload userDownload,
                                                            @Nonnull final String newId,
                                                            @Nonnull final String requesterAppPackageName) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(newId, "newId");
        Preconditions.checkNotNull(requesterAppPackageName, "requesterAppPackageName");
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:owningAppSpecificIdUpdate", getClass().getSimpleName());
        try {
             return mUserDownloadExecutor.updateOwningAppSpecificId(userDownload, newId, requesterAppPackageName);
        } finally {
            Profiler.endTrace(traceKey);
        }

    }

    /**
     * Passes the whole message list to the executor and returns its Optional result.
     */
    @Override
    @Nonnull
    public Optional<UserDownload> updateDownloadDisplayMessage(
            @Nonnull final UserDownload userDownload,
            @Nonnull final ImmutableList<DownloadDisplayMessage> downloadDisplayMessages) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(downloadDisplayMessages, "downloadDisplayMessages");
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:downloadDisplayMessageUpdate",
                getClass().getSimpleName());
        try {
            return mUserDownloadExecutor.updateDisplayMessages(userDownload, downloadDisplayMessages);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Removes the message at one location only. Nothing is returned.
     */
    @Override
    public void deleteDisplayMessage(@Nonnull final UserDownload userDownload,
            @Nonnull final DownloadDisplayMessage.MessageLocation location) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(location, "location");
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:deleteDisplayMessage",
                getClass().getSimpleName());
        try {
            mUserDownloadExecutor.deleteDisplayMessage(userDownload, location);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * The flag is passed as given, and the executor decides what to record for each value.
     */
    @Override
    public void markDownloadAsFullyWatched(@Nonnull final UserDownload userDownload,
            final boolean downloadPlayCompleted) {
        Preconditions.checkNotNull(userDownload, "download");
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:markDownloadAsFullyWatched",
                getClass().getSimpleName());
        try {
            mUserDownloadExecutor.markDownloadAsFullyWatched(userDownload, downloadPlayCompleted);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Reads the household profile status on each call. Unless profiles are AVAILABLE, it returns
     * the same downloads set and skips the executor entirely.
     */
    @Nonnull
    @Override
    public ImmutableSet<UserDownload> adjustDownloadsProfileId(
            @Nonnull final ImmutableSet<UserDownload> downloads,
            @Nonnull final Optional<String> profileId) {
        Preconditions.checkNotNull(downloads, "downloads");
        Preconditions.checkNotNull(profileId, "profileId");
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:adjustDownloadsProfileId",
                getClass().getSimpleName());
        try {
            if (Identity.getInstance().getHouseholdInfo().getProfiles().getStatus() != Profiles.Status.AVAILABLE) {
                return downloads;
            }
            return mUserDownloadExecutor.adjustDownloadsProfileId(downloads, profileId);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Inner, non-static listener, so it reaches this manager's getAllDownloadsForAllUsers and
     * retry.
     */
    private class ReleaseRightsForDownloadRetryListener
            implements RightsManager.ReleaseRightsEventCompletionListener {
        @Override
        public void onReleaseRightsEventCompletion() {
            // Tests state and error code together. orNull turns an absent error code into null,
            // which never equals NO_AVAILABLE_DOWNLOAD_RIGHTS.
            Predicate<UserDownload> shouldRetry = new Predicate<UserDownload>() {
                @Override
                public boolean apply(final UserDownload input) {
                    // pick out ERROR downloads where error code == NO_AVAILABLE_DOWNLOAD_RIGHTS
                    return input.getState() == UserDownloadState.ERROR
                            && input.getErrorCode().orNull() == ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS;
                }
            };

            // keep only the downloads which should be retried
            Collection<UserDownload> filteredDownloads = Collections2.filter(
                    getAllDownloadsForAllUsers(), shouldRetry);

            // retry the first such download
            if (!filteredDownloads.isEmpty()) {
                // Only one download is retried per completion event, even when several match.
                // Which one depends on the iteration order of the filtered view over the set.
                final UserDownload download = filteredDownloads.iterator().next();
                DLog.logf("DWNLD ReleaseRights event successful; retrying download with asin: %s.", download.getAsin());
                // Goes through the outer retry, so this automatic retry gets the same checks and
                // trace as a caller's retry.
                retry(download, RetryCause.NO_AVAILABLE_DOWNLOAD_RIGHTS_FOLLOWING_LICENSE_RELEASE);
            }
        }
    }
}
