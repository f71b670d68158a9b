/*
 * Runs one item's download to a single Result and relays content session events to the download
 * listener. execute holds a monitor for its whole run: it checks the storage location, resolves
 * the DRM scheme, renderer scheme and URLs, and opens a content session with itself as listener.
 * It then starts the fetcher plugins, acquires a license when the item needs one, and blocks until
 * a result is set. The result lives in a settable future that keeps only its first value, so
 * whichever comes first decides the outcome: an error path in execute, a session callback, or
 * cancel from another thread. Once a result exists, execute detaches from the session and ends it.
 */
package com.amazon.avod.download;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.acos.StorageHelper.StorageLocation;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionEventListener;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturer;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestUploaderFactory;
import com.amazon.avod.content.smoothstream.manifest.acquisition.NoOpManifestCapturer;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.download.Downloadable.DownloadableState;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext.PluginSessionType;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginExecutor;
import com.amazon.avod.media.drm.DrmLicenseAcquirer;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.LifecycleProfilerFactory;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.qos.listeners.QoSEventManager;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Provider;

/**
 * A download task that produces a single Result. It manages DownloadListener callbacks.
 */
class DownloadTask<E extends Downloadable> implements DownloadExecutorTask<E>, ContentSessionEventListener {
    private final E mItem;
    private final DrmLicenseAcquirer mLicenseAcquirer;
    private final ContentSessionFactory mContentSessionFactory;
    private final QoSEventManagerFactory mQoSEventManagerFactory;
    private final ContentUrlFetcher mUrlFetcher;
    private final RendererSchemeController mRendererSchemeController;
    private final ImmutableList<Provider<? extends ContentFetcherPlugin>> mPluginProviders;
    private final DownloadListenerInternal<E> mDownloadProgressListener;
    private final StorageHelper mStorageHelper;

    /**
     * Serializes calls to execute. The callbacks and cancel don't take it, so they can set the
     * result while execute is blocked waiting.
     */
    private final Object mMonitor = new Object();
    /**
     * Only the first set takes effect; later sets are dropped. This is why execute rechecks the
     * licensing error code after reading the result.
     */
    private final SettableFuture<Result> mResult = SettableFuture.create();

    /**
     * Passed into every plugin context, so downloads are always described to plugins as local
     * playback.
     */
    private static final boolean IS_LOCAL_PLAYBACK = true;

    /**
     * Assigned inside execute and read by the fragment and completion callbacks; it is null until
     * execute creates the session.
     */
    private ContentSession mContentSession;
    /**
     * Replaced on each run of execute, after any previous executor is cancelled; cancel and
     * onFatalError stop it through cancelExecutorTask.
     */
    private ContentFetcherPluginExecutor mContentFetcherPluginExecutor;

    /**
     * Wraps the DRM system in a new license acquirer and uses the shared StorageHelper instance;
     * the package-level constructor below takes both directly.
     */
    public DownloadTask(final @Nonnull BaseDrmSystem drmSystem,
            final @Nonnull ContentSessionFactory sessionFactory,
            final @Nonnull E workItem,
            final @Nonnull QoSEventManagerFactory qosEventManagerFactory,
            final @Nonnull ContentUrlFetcher urlFetcher,
            final @Nonnull RendererSchemeController rendererSchemeController,
            final @Nonnull ImmutableList<Provider<? extends ContentFetcherPlugin>> pluginProviders,
            final @Nonnull DownloadListenerInternal<E> downloadProgressListener) {
        this(sessionFactory,
             workItem,
             new DrmLicenseAcquirer(drmSystem),
             qosEventManagerFactory,
             urlFetcher,
             rendererSchemeController,
             pluginProviders,
             downloadProgressListener,
             StorageHelper.getInstance());
    }

    DownloadTask(final @Nonnull ContentSessionFactory sessionFactory,
            final @Nonnull E workItem,
            final @Nonnull DrmLicenseAcquirer licenseAcquirer,
            final @Nonnull QoSEventManagerFactory qosEventManagerFactory,
            final @Nonnull ContentUrlFetcher urlFetcher,
            final @Nonnull RendererSchemeController rendererSchemeController,
            final @Nonnull ImmutableList<Provider<? extends ContentFetcherPlugin>> pluginProviders,
            final @Nonnull DownloadListenerInternal<E> downloadProgressListener,
            final @Nonnull StorageHelper storageHelper) {
        mContentSessionFactory = Preconditions.checkNotNull(sessionFactory, "sessionFactory");
        mItem = Preconditions.checkNotNull(workItem, "workItem");
        mLicenseAcquirer = Preconditions.checkNotNull(licenseAcquirer, "licenseAcquirer");
        mQoSEventManagerFactory = Preconditions.checkNotNull(qosEventManagerFactory, "qosEventManagerFactory");
        mUrlFetcher = Preconditions.checkNotNull(urlFetcher, "urlFetcher");
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mPluginProviders = Preconditions.checkNotNull(pluginProviders, "pluginProviders");
        mDownloadProgressListener = Preconditions.checkNotNull(downloadProgressListener, "downloadProgressListener");
        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
    }

    @Override
    @Nonnull
    public Result execute() {
        synchronized (mMonitor) {
            DLog.logf("DWNLD listener.onJobStarted(item=%s)", mItem);
            // The listener hears of the start before any check, so even a storage failure is
            // reported after onJobStarted.
            mDownloadProgressListener.onJobStarted(mItem);

            final File downloadLocation = mItem.getStoragePath();
            // Writability is probed on the parent of the storage path. The error code names
            // internal or external storage from a best-effort guess. For example, a location the
            // helper can't infer, whose parent isn't the internal download directory, reports
            // EXTERNAL_STORAGE_NOT_WRITABLE.
            if (!isDownloadPathLocationWritable(downloadLocation)) {
                StorageHelper.StorageLocation storageLocation = getBestEffortForStorageLocation(downloadLocation);
                DownloadErrorCode errorCode = (storageLocation == StorageLocation.INTERNAL_STORAGE)
                        ? DownloadErrorCode.INTERNAL_STORAGE_NOT_WRITABLE : DownloadErrorCode.EXTERNAL_STORAGE_NOT_WRITABLE;
                setResult(DownloadableState.ERRORED, errorCode);
                // The result was just set, so this returns at once without waiting.
                return getResultUninterruptibly();
            } else if (!downloadLocation.exists() && !downloadLocation.mkdirs()) {
                setResult(DownloadableState.ERRORED, StandardErrorCode.DISK_IO_ERROR);
                return getResultUninterruptibly();
            }
            // Both are applied to the item directory before any content is written into it.
            mStorageHelper.shareFile(downloadLocation);
            mStorageHelper.disableMediaScanning(downloadLocation);

            final VideoSpecification videoSpecification = mItem.getSpecification();
            final QoSEventManager qosEventManager = mQoSEventManagerFactory.newQoSEventManager(videoSpecification);

            // Consulted only for defaults: its current DRM scheme and its scheme type are used
            // where the item leaves them null.
            final RendererScheme rendererScheme = mRendererSchemeController.getRendererScheme(null, null);

            final DrmScheme     drmScheme = (mItem.getDrmScheme()           == null) ?
                    rendererScheme.getDrmFramework().getCurrentDrmScheme() : mItem.getDrmScheme();
            final RendererSchemeType schemeType = (mItem.getRendererSchemeType() == null) ?
                    rendererScheme.getSchemeType() : mItem.getRendererSchemeType();


            final AudioVideoUrls audioVideoUrls;
            if (mItem.getAudioVideoUrls() != null) {
                // Use the URLs the item already carries
                audioVideoUrls = mItem.getAudioVideoUrls();
            } else {
                // Otherwise fetch them
                try {
                    audioVideoUrls = mUrlFetcher.getAudioVideoUrls(
                            videoSpecification,
                            mItem.getSessionType(),
                            null,
                            qosEventManager.getPlaybackEventReporter(),
                            schemeType);
                } catch (ContentException e) {
                    // A load-shed response marks the item NOT_DOWNLOADABLE; any other content
                    // error marks it ERRORED. Either way the error's external code is recorded and
                    // reported to QoS, and execute returns before any session exists.
                    setResult(e.getErrorCode() == ContentError.SERVICE_CALL_LOAD_SHED
                                ? DownloadableState.NOT_DOWNLOADABLE
                                : DownloadableState.ERRORED,
                              e.getErrorCode().getExternalCode());
                    qosEventManager.reportErrorFetchingContentUrls(e, false);
                    return getResultUninterruptibly();
                }
            }
            // The listener receives the audio track list before the session starts, whether the
            // URLs came from the item or from the fetcher.
            updateAudioTrackMetadata(audioVideoUrls.getAudioTrackMetadataList());

            DLog.logf("DWNLD Starting download ContentSession for %s", videoSpecification);

            DrmScheme resolvedDrmScheme = drmScheme;
            // Only the first content URL decides whether the stream is DASH. That answer drives
            // both the Widevine fallback and the choice of session type.
            final boolean dashUrl = ContentUrl.isDashUrl(audioVideoUrls.getContentUrls().get(0));
            // Example: the item has no scheme, the framework's current scheme is WIDEVINE and the
            // URL is not DASH. The session and the licensing call then both use PLAYREADY.
            if (!dashUrl && resolvedDrmScheme == DrmScheme.WIDEVINE) {
                DLog.warnf("DWNLD Cannot use Widevine DrmScheme without DASH, reverting to PlayReady!");
                resolvedDrmScheme = DrmScheme.PLAYREADY;
            }

            // Live streams get a capturer wired to a new uploader and everything else gets a no-op
            // capturer, so the session always receives one.
            ManifestCapturerInterface manifestCapturer = videoSpecification.isLiveStream() ? new ManifestCapturer(new ManifestUploaderFactory().createManifestUploader(), videoSpecification) : new NoOpManifestCapturer();

            // A single-file session is chosen only for a DASH URL whose item asks for SINGLE_FILE
            // storage. A non-DASH URL, or any other store type, gets the standard session.
            if (!dashUrl || mItem.getDownloadStoreType() != DownloadStoreType.SINGLE_FILE) {
                mContentSession = mContentSessionFactory.newContentSession(
                    videoSpecification,
                    mItem.getStoragePath(),
                    mItem.getSessionType(),
                    audioVideoUrls,
                    resolvedDrmScheme,
                    schemeType,
                    LifecycleProfilerFactory.createLifecycleProfiler(false),
                    null,
                    null,
                    new ContentManagementEventBus(),
                    qosEventManager.getPlaybackEventReporter(),
                    manifestCapturer);
            } else {
                mContentSession = mContentSessionFactory.newSingleFileContentSession(
                    videoSpecification,
                    mItem.getStoragePath(),
                    mItem.getSessionType(),
                    audioVideoUrls,
                    resolvedDrmScheme,
                    schemeType,
                    LifecycleProfilerFactory.createLifecycleProfiler(false),
                    qosEventManager.getPlaybackEventReporter(),
                    manifestCapturer);
            }

            // Registered before begin so that start, fragment, completion and fatal-error
            // callbacks reach this task during the download.
            mContentSession.setListener(this);
            qosEventManager.bindListeners(mContentSession, mItem.getSessionType());
            String defaultAudioLanguageCode = AudioTrackUtils.getDefaultLanguageCode(
                    videoSpecification.getAudioTrackIds(), audioVideoUrls.getAudioTrackMetadataList());
            qosEventManager.setAudioLanguage(defaultAudioLanguageCode);

            boolean successDownload;
            MediaErrorCode resultErrorCode = null;
            try {
                mContentSession.begin();
                successDownload = true;
            } catch (MediaException e) {
                //Don't return yet; we call end on the session error path
                successDownload = false;
                // The future now holds ERRORED, so the wait further down returns immediately and
                // the session is still ended.
                setResult(DownloadableState.ERRORED, e.getErrorCode().getExternalCode());
            }

            // If contentSession.begin() fails, we haven't acquired a license yet
            // so don't continue
            if (successDownload) {
                // Plugins are created fresh from the providers on every run and each is
                // initialised with a download context for this item before the executor starts
                // them.
                ImmutableList.Builder<ContentFetcherPlugin> pluginsListBuilder = ImmutableList.builder();
                for (final Provider<? extends ContentFetcherPlugin> pluginProvider : mPluginProviders) {
                    ContentFetcherPlugin plugin = pluginProvider.get();
                    plugin.init(new ContentFetcherPluginContext(
                            mItem.getSpecification(),
                            mItem.getStoragePath(),
                            Optional.of(mItem.getUser()),
                            qosEventManager.getPlaybackEventReporter(),
                            PluginSessionType.DOWNLOAD,
                            IS_LOCAL_PLAYBACK));
                    pluginsListBuilder.add(plugin);
                }

                // need to cancel a previous plugin executor still running
                cancelExecutorTask();
                // Stored in the field so that cancel and onFatalError can stop this executor.
                mContentFetcherPluginExecutor = new ContentFetcherPluginExecutor(pluginsListBuilder.build());
                mContentFetcherPluginExecutor.start();

                // Licensing runs only after begin succeeded and the plugins started; items that
                // are not licensable skip it.
                if (mItem.isLicensable()) {
                    final String userId = mItem.getUser().getAccountId();

                    try {
                        final String offlineKey = mItem.getOfflineKeyId();

                        mLicenseAcquirer.doLicensing(
                                mContentSession,
                                userId,
                                resolvedDrmScheme,
                                schemeType,
                                offlineKey);
                    } catch (MediaException ex) {
                        // Kept apart from setResult because the download may already have set
                        // COMPLETED, which this later set can't overwrite.
                        resultErrorCode = ex.getErrorCode().getExternalCode();
                        setResult(DownloadableState.ERRORED, resultErrorCode);
                    }
                }
            }

            // Blocks until a result exists, set either by an error path above, onDownloadComplete,
            // onFatalError or cancel. The monitor stays held meanwhile.
            Result result = getResultUninterruptibly();
            // Example: the session finishes and sets COMPLETED, then doLicensing throws. The
            // stored result still says COMPLETED, so it is rebuilt as ERRORED with the license
            // error code.
            if (result.getNewState() == DownloadableState.COMPLETED && resultErrorCode != null) {
                result = new Result(DownloadableState.ERRORED, Optional.<MediaErrorCode>fromNullable(resultErrorCode));
            }

            // QoS listeners are released and this task is detached as listener before the session
            // is ended.
            qosEventManager.releaseListeners();
            mContentSession.setListener(null);
            mContentSession.end(true);
            return result;
        }
    }

    @Override
    public void cancel() {
        cancelExecutorTask();
        // Puts the item back to QUEUED only if no result was set first. The session is not ended
        // here; execute does that once its wait returns.
        setResult(DownloadableState.QUEUED, null);
    }

    @Override
    public void onFatalError(final ContentException exception) {
        // Stops the plugins, then records ERRORED with the exception's external code unless a
        // result already exists.
        cancelExecutorTask();
        setResult(DownloadableState.ERRORED, exception.getErrorCode().getExternalCode());
    }

    @Override
    public void onAuxiliaryDownloadEligibilityStateChanged(final boolean isEligible) {
        // not used for offline downloads
    }

    @Override
    public void onContentMetadataAcquired(final @Nonnull String fulfillmentId) {
        DLog.logf("DWNLD listener.updateDrmAssetId(item=%s)", mItem);
        // The fulfillment id the session reports is passed to the listener as the item's DRM asset
        // id.
        mDownloadProgressListener.updateDrmAssetId(mItem, fulfillmentId);
    }

    private void updateAudioTrackMetadata(final @Nonnull ImmutableList<AudioTrackMetadata> audioTrackMetadataList) {
        DLog.logf("DWNLD listener.updateAudioTrackMetadataList(numTracks=%d, item=%s)", audioTrackMetadataList.size(), mItem);
        mDownloadProgressListener.updateAudioTrackMetadataList(mItem, audioTrackMetadataList);
    }

    @Override
    public void onContentFragmentDownloaded(
            final SampleType encoding,
            final long currentTotalBytes,
            final long bytesAddedInLastCall) {
        DLog.devf("DWNLD listener.updateProgress(type=%s, item=%s)", encoding, mItem);
        // Called per fragment with the running total and the increment of the latest call, along
        // with the session.
        mDownloadProgressListener.updateProgress(mItem, encoding, mContentSession, currentTotalBytes, bytesAddedInLastCall);
    }

    @Override
    public void onDownloadComplete() {
        // The size is measured from what is on disk under the storage path once the download
        // finishes, not taken from the size announced at start.
        long downloadItemSize = DiskUtils.getSizeRecursiveInBytes(mItem.getStoragePath());
        DLog.logf("DWNLD listener.onDownloadComplete(size=%d, path=%s, item=%s)", downloadItemSize, mItem.getStoragePath().getAbsolutePath(), mItem);
        mDownloadProgressListener.updateFileSize(mItem, downloadItemSize);
        // Progress is otherwise taken only when a video fragment comes from the network; the
        // fragments a restarted download finds on disk, and audio finishing after the video, are
        // counted here, before the listener checks that the download is ready to watch.
        mDownloadProgressListener.updateProgress(mItem, SampleType.VIDEO_SAMPLE, mContentSession, 0, 0);
        // Setting COMPLETED releases the wait in execute, unless a result was set earlier.
        setResult(DownloadableState.COMPLETED, null);
    }

    @Override
    public void onDownloadStart(final long totalContentSize) {
        DLog.logf("DWNLD listener.onDownloadStart(size=%d, path=%s, item=%s)", totalContentSize, mItem.getStoragePath().getAbsolutePath(), mItem);
        // Reports the expected total at start; onDownloadComplete later reports the measured size
        // on disk.
        mDownloadProgressListener.updateFileSize(mItem, totalContentSize);
    }

    @Override
    public void onSessionEnding() {}

    private void setResult(final @Nonnull DownloadableState state, final @Nullable MediaErrorCode code) {
        DLog.devf("DWNLD setResult(state=%s, err=%s, item=%s)", state, code, mItem);
        // A null code is stored as an absent Optional. Once the future holds a value, further
        // calls change nothing.
        mResult.set(new Result(state, Optional.<MediaErrorCode>fromNullable(code)));
    }

    private void cancelExecutorTask() {
        // Read the field once, it may be replaced from another thread
        final ContentFetcherPluginExecutor executor = mContentFetcherPluginExecutor;
        if (executor != null) {
            executor.cancel();
        }
    }

    @Nonnull
    private Result getResultUninterruptibly() {
        try {
            // Waits while ignoring interrupts. ExecutionException can't arise, since the future is
            // only ever given values and never an exception.
            return Uninterruptibles.getUninterruptibly(mResult);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Future cannot throw!", e);
        }
    }

    @Override
    public E getItem() {
        return mItem;
    }

    /**
     * Checks that the parent of the download root can be written to, using a test file there.
     *
     * @param downloadRootDirectory The root directory for downloads
     * @return True if the location is writable, false otherwise.
     */
    private boolean isDownloadPathLocationWritable(final @Nonnull File downloadRootDirectory) {
        Preconditions.checkNotNull(downloadRootDirectory, "downloadRootDirectory");
        // The probe file named test sits beside the download root, in its parent; a leftover one
        // from an earlier run is reused.
        File testFile = new File(downloadRootDirectory.getParentFile(), "test");

        try {
            // mkdirs also returns false when the parent already exists, so false is not an error
            // here; creating the file below decides.
            if (downloadRootDirectory.getParentFile().mkdirs()) {
                DLog.logf("DWNLD Created Download test directory");
            }

            if (!(testFile.exists() || testFile.createNewFile())) {
                DLog.errorf("DWNLD Could not write test file to download directory");
                return false;
            }

            try {
                // Opening for write access and locking detects read-only file systems.
                final RandomAccessFile tempRandomAccessFile = new RandomAccessFile(testFile, "rw");
                try {
                    final FileChannel channel = tempRandomAccessFile.getChannel();
                    try {
                        // Lock this file for write access. If it fails to lock, throws IOException:
                        final FileLock tempFileLock = channel.lock();
                        // Release it again right away:
                        tempFileLock.release();
                    } finally {
                        channel.close();
                    }
                } finally {
                    tempRandomAccessFile.close();
                }
            } finally {
                // The probe is deleted whether or not locking worked. A failed delete is only
                // logged and doesn't change the answer.
                if (!testFile.delete()) {
                    DLog.warnf("DWNLD Unable to delete test download file");
                }
            }

            return true;
        } catch (final IOException e) {
            DLog.errorf("DWNLD Cannot write to download directory due to error: %s", e.getMessage());
            return false;
        }
    }

    /**
     * Gives a best effort guess of where the download root lives. If the storage helper cannot
     * infer it, the parent directory is compared with the internal download directory; anything
     * else is taken to be the SD card.
     *
     * @param downloadRoot The download root directory that was not writable
     * @return The {@link StorageLocation} of the download root
     */
    @Nonnull
    private StorageLocation getBestEffortForStorageLocation(final @Nonnull File downloadRoot) {
        Preconditions.checkNotNull(downloadRoot, "downloadRoot");

        // The helper's own inference wins whenever it gives an answer.
        final Optional<StorageLocation> potentialStorageLocation = mStorageHelper.inferStorageLocationForFile(downloadRoot);

        if (potentialStorageLocation.isPresent()) {
            return potentialStorageLocation.get();
        } else {
            final File internalStorageRoot = mStorageHelper.getInternalDownloadDir();
            // Example: with internal download directory D, a root of D/item gives
            // INTERNAL_STORAGE; a root under any other parent gives SD_CARD.
            final boolean isInternalStorage = internalStorageRoot.getAbsolutePath().equals(downloadRoot.getParentFile().getAbsolutePath());

            if (isInternalStorage) {
                return StorageLocation.INTERNAL_STORAGE;
            } else {
                return StorageLocation.SD_CARD;
            }
        }
    }
}
