/*
 * Runs one download or live-cache item as a content session and blocks until an outcome is known.
 * execute picks the DRM scheme, renderer type and content URLs, then builds and begins the
 * session, does licensing, and waits on mMonitor until setResult records an outcome. Session
 * callbacks, cancel, errors and interrupts all go through setResult, which keeps only the first
 * result and wakes the waiting thread. With live-session caching on, a LIVE_CACHE session is
 * registered in the LiveCache and may be left running after execute returns;
 * handleClosePlayerEvent ends it later.
 */
package com.amazon.avod.media.contentcache.internal.executor;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionEventListener;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturer;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestUploaderFactory;
import com.amazon.avod.content.smoothstream.manifest.acquisition.NoOpManifestCapturer;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ClosePlayerEvent;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.contentcache.internal.CacheConfig;
import com.amazon.avod.media.contentcache.internal.LiveCache;
import com.amazon.avod.media.drm.DrmLicenseAcquirer;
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
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;

/**
 * Provides logic necessary to download a file.
 */
class DownloadTask implements DownloadExecutorTask, ContentSessionEventListener {
    private final ContentSessionFactory mContentSessionFactory;
    private final Downloadable mItem;
    private final DrmLicenseAcquirer mLicenseAcquirer;
    private final QoSEventManagerFactory mQoSEventManagerFactory;
    private final ContentUrlFetcher mUrlFetcher;
    private final RendererSchemeController mRendererSchemeController;
    /**
     * Guards mResult and is the object execute waits on. setResult notifies it from whichever
     * thread calls cancel or a session callback.
     */
    private final Object mMonitor = new Object();
    private final LiveCache mLiveCache;
    /**
     * When true, LIVE_CACHE sessions are added to the LiveCache and are not ended by execute.
     */
    private final boolean mShouldCacheLiveContentSessions;
    private ContentSession mContentSession;
    /**
     * Holds the first outcome only. It stays null until setResult runs, and execute waits while it
     * is null.
     */
    private Result mResult;
    /**
     * Read by setResult when a result is built. It is applied again at the end of execute, so a
     * key id produced by licensing reaches the queue even if a result was set earlier.
     */
    private String mOfflineKeyId = null;
    /**
     * Makes handleClosePlayerEvent act only on the first event it receives.
     */
    private boolean mHasHandledClosePlayerEvent = false;

    DownloadTask(
            @Nonnull final ContentSessionFactory factory,
            @Nonnull final Downloadable item,
            @Nonnull final DrmLicenseAcquirer licenseAcquirer,
            @Nonnull final QoSEventManagerFactory qosEventManagerFactory,
            @Nonnull final ContentUrlFetcher urlFetcher,
            @Nonnull final RendererSchemeController rendererSchemeController,
            @Nonnull final LiveCache liveCache,
            final boolean shouldCacheLiveContentSessions
    ) {
        mContentSessionFactory = Preconditions.checkNotNull(factory, "sessionFactory");
        mItem = Preconditions.checkNotNull(item, "workItem");
        mLicenseAcquirer = Preconditions.checkNotNull(licenseAcquirer, "licenseAcquirer");
        mQoSEventManagerFactory = Preconditions.checkNotNull(qosEventManagerFactory, "qosEventManagerFactory");
        mUrlFetcher = Preconditions.checkNotNull(urlFetcher, "urlFetcher");
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mLiveCache = Preconditions.checkNotNull(liveCache, "liveCache");
        mShouldCacheLiveContentSessions = shouldCacheLiveContentSessions;
    }

    public DownloadTask(
            @Nonnull final BaseDrmSystem drmSystem,
            @Nonnull final ContentSessionFactory factory,
            @Nonnull final Downloadable item,
            @Nonnull final QoSEventManagerFactory qosEventManagerFactory,
            @Nonnull final ContentUrlFetcher urlFetcher,
            @Nonnull final RendererSchemeController rendererSchemeController,
            @Nonnull final LiveCache liveCache) {
        // The live-cache flag is read from CacheConfig.INSTANCE once, when the task is built.
        this(factory, item, new DrmLicenseAcquirer(drmSystem), qosEventManagerFactory, urlFetcher,
                rendererSchemeController, liveCache, CacheConfig.INSTANCE.shouldCacheLiveContentSessions());
    }

    @Override
    public Result execute() {
        // Held for the whole run. Callbacks on other threads block in setResult until
        // mMonitor.wait releases the lock, while callbacks on this thread re-enter it.
        synchronized (mMonitor) {
            final VideoSpecification videoSpecification = mItem.getSpecification();

            final QoSEventManager qosEventManager =
                    mQoSEventManagerFactory.newQoSEventManager(videoSpecification);
            qosEventManager.setQosNote(mItem.getQosNote());

            // This scheme supplies the DRM scheme and renderer type whenever the item leaves them
            // null.
            final RendererScheme rendererScheme =
                    mRendererSchemeController.getRendererScheme(null, null);
            DrmScheme drmScheme = mItem.getDrmScheme() == null ?
                    rendererScheme.getDrmFramework().getCurrentDrmScheme() : mItem.getDrmScheme();

            // Get the renderer scheme type, if not defined by the Downloadable, use the default type
            final RendererSchemeType rendererSchemeType = mItem.getRendererSchemeType() == null ?
                    rendererScheme.getSchemeType() : mItem.getRendererSchemeType();

            final AudioVideoUrls audioVideoUrls;

            // URLs already stored on the item skip the fetch.
            if (mItem.getAudioVideoUrls() != null) {
                audioVideoUrls = mItem.getAudioVideoUrls();
            } else {
                try {
                    audioVideoUrls = mUrlFetcher.getAudioVideoUrls(videoSpecification, mItem.getSessionType(), null,
                            qosEventManager.getPlaybackEventReporter(), rendererSchemeType);
                } catch (final ContentException e) {
                    // Load shedding or a download the user does not own marks the item
                    // NOT_DOWNLOADABLE; any other fetch error marks it ERRORED. No session exists
                    // yet, so none is persisted.
                    final Downloadable.DownloadableState newState;
                    if (e.getErrorCode() == ContentException.ContentError.SERVICE_CALL_LOAD_SHED
                            || e.getErrorCode() == ContentException.ContentError.DOWNLOAD_NOT_OWNED) {
                        newState = Downloadable.DownloadableState.NOT_DOWNLOADABLE;
                    } else {
                        newState = Downloadable.DownloadableState.ERRORED;
                    }

                    setResult(newState, false);
                    qosEventManager.reportErrorFetchingContentUrls(e, true);
                    return mResult;
                }
            }

            DLog.logf("Starting download ContentSession for %s", videoSpecification);

            // Only the first content URL is checked. A non-DASH URL combined with Widevine falls
            // back to PlayReady.
            if (!ContentUrl.isDashUrl(audioVideoUrls.getContentUrls().get(0)) && drmScheme == DrmScheme.WIDEVINE) {
                DLog.warnf("Cannot use Widevine DrmScheme without DASH, reverting to PlayReady!");
                drmScheme = DrmScheme.PLAYREADY;
            }

            // Only live-cache sessions get a live window; all others pass null.
            LiveWindowDuration liveWindowDuration = null;
            if (mItem.getSessionType() == ContentSessionType.LIVE_CACHE) {
                liveWindowDuration = new LiveWindowDuration();
            }

            // Each task gets its own event bus, and only LIVE_CACHE tasks subscribe to it, so
            // handleClosePlayerEvent can run only for them.
            final ContentManagementEventBus eventBus = new ContentManagementEventBus();
            if (mItem.getSessionType() == ContentSessionType.LIVE_CACHE) {
                /* we register this download task itself to receive events such as ClosePlayerEvents, so that
                   cached live content sessions can be shut down.
                 */
                eventBus.registerEventBusHandler(this);
            }

            ManifestCapturerInterface manifestCapturer;
            // Live streams capture manifests for upload; everything else gets
            // NoOpManifestCapturer.
            if (videoSpecification.isLiveStream()) {
                manifestCapturer = new ManifestCapturer(new ManifestUploaderFactory().createManifestUploader(), videoSpecification);
            } else {
                manifestCapturer = new NoOpManifestCapturer();
            }

            mContentSession = mContentSessionFactory.newContentSession(
                    videoSpecification,
                    mItem.getStoragePath(),
                    mItem.getSessionType(),
                    audioVideoUrls,
                    drmScheme,
                    rendererSchemeType,
                    LifecycleProfilerFactory.createLifecycleProfiler(false),
                    liveWindowDuration,
                    null,
                    eventBus,
                    qosEventManager.getPlaybackEventReporter(),
                    manifestCapturer);

            // If LiveCache refuses the title, the session is never begun and no listener is set.
            // The task ends ERRORED with no session persisted. With caching off, this check is
            // skipped.
            if (mItem.getSessionType() == ContentSessionType.LIVE_CACHE && mShouldCacheLiveContentSessions
                    && !mLiveCache.addToCache(mItem.getSpecification().getTitleId(), mContentSession)) {
                DLog.warnf("Content session for %s rejected by LiveCache.addToCache(), already cached or prepared.", mItem.getSpecification().getTitleId());
                setResult(Downloadable.DownloadableState.ERRORED, false);
                return mResult;
            }

            // Set after the LiveCache check, so onFatalError and onDownloadComplete can record
            // results from here on.
            mContentSession.setListener(this);

            // Add player event listeners for QoS stats
            qosEventManager.bindListeners(mContentSession, mItem.getSessionType());
            qosEventManager.setContentSessionType(mItem.getSessionType());
            qosEventManager.setAudioLanguage(AudioTrackUtils.getDefaultLanguageCode(videoSpecification.getAudioTrackIds(),
                    audioVideoUrls.getAudioTrackMetadataList()));

            // sessionStarted decides whether an error result keeps the session. liveCacheCompleted
            // records whether this task's own COMPLETED result came first, which later keeps
            // execute from removing the session from LiveCache.
            boolean sessionStarted = false;
            boolean liveCacheCompleted = false;
            try {
                mContentSession.begin();
                // A begin() call that leaves the session inactive becomes a SESSION_BEGIN_FAILED
                // exception, so licensing is skipped.
                if (!mContentSession.isActive()) {
                    DLog.warnf("Content session begin() failed, interrupting cache task.");
                    throw new ContentException(ContentException.ContentError.SESSION_BEGIN_FAILED, "Content session begin() failed, interrupting cache task.");
                }
                sessionStarted = true;
                try {
                    // Starts from the item's stored key id; licensing may replace it.
                    mOfflineKeyId = mItem.getOfflineKeyId();
                    // Check if we have a license and update if necessary
                    if (mItem.isLicensable()) {
                        mOfflineKeyId = mLicenseAcquirer.doLicensing(mContentSession,
                                mItem.getUser().getAccountId(), drmScheme,
                                rendererSchemeType,
                                mOfflineKeyId);
                    }

                    if (mItem.getSessionType() == ContentSessionType.LIVE_CACHE) {
                        /**
                         * For a LIVE_CACHE session, we won't wait for the session to complete downloading, so we'll need to manually set
                         * a response to complete the cache task.
                         */
                        liveCacheCompleted = mResult == null;
                        // If cancel or an error set mResult first, this call changes nothing and
                        // liveCacheCompleted stays false.
                        setResult(Downloadable.DownloadableState.COMPLETED, true);
                    }
                } catch (final MediaException e) {
                    // A licensing failure still persists the started session.
                    setResult(Downloadable.DownloadableState.ERRORED, true);
                }
            } catch (final MediaException e) {
                // persistSession follows sessionStarted, so a failure before begin() succeeds
                // keeps no session.
                setResult(Downloadable.DownloadableState.ERRORED, sessionStarted);
            }

            // Wait until the session completes, fails or is cancelled
            while (mResult == null) {
                try {
                    mMonitor.wait();
                } catch (final InterruptedException e) {
                    setResult(Downloadable.DownloadableState.ERRORED, true);
                }
            }

            // Listeners are detached before the session is ended or left running, so later session
            // events no longer reach this task.
            qosEventManager.releaseListeners();
            mContentSession.setListener(null);

            // Completed cached live sessions are left running after the task returns. handleClosePlayerEvent
            // ends them later.
            if (shouldEndCachedContentSession()) {
                // Every session except a cached LIVE_CACHE one is ended here.
                mContentSession.end(true);
            } else if (!liveCacheCompleted && mLiveCache.popFromCache(mItem.getSpecification().getTitleId()) != null) {
                // Reached only for a cached live session. If its result was not this task's own
                // COMPLETED, the session is taken out of LiveCache and ended while it is still
                // there. A completed one stays cached and running.
                mContentSession.end(true);
            }

            // Replaces the key id captured when the result was set with the latest value after
            // licensing.
            return mResult.updateOfflineKeyId(Optional.fromNullable(mOfflineKeyId));
        }
    }

    /**
     * Closes a live_cache ContentSession that has been started when requested by a user
     *
     * @param event An instance of the ClosePlayerEvent being listened to.
     */
    @Subscribe
    public void handleClosePlayerEvent(@Nonnull final ClosePlayerEvent event) {
        Preconditions.checkNotNull(event, "closePlayerEvent");
        // Any later close events are ignored.
        if (mHasHandledClosePlayerEvent) {
            return;
        }

        // popFromCache returns null when the title has already been removed, for example by
        // execute after a failed run; then only the flag is set.
        final ContentSession liveCacheSession = mLiveCache.popFromCache(mItem.getSpecification().getTitleId());
        if (liveCacheSession != null) {
            liveCacheSession.getEventDispatcher().unregisterEventBusHandler(this);
            DLog.logf("Shutting down LIVE_CACHE ContentSession for title: %s", mItem.getSpecification().getTitleId());
            liveCacheSession.end(true);
        }

        mHasHandledClosePlayerEvent = true;
    }

    /**
     * Returns false only for LIVE_CACHE items with live-session caching on, which makes execute
     * leave the session running.
     */
    private boolean shouldEndCachedContentSession() {
        if (mItem.getSessionType() == ContentSessionType.LIVE_CACHE && mShouldCacheLiveContentSessions) {
            DLog.logf("Not terminating content session for live cache title %s", mItem.getSpecification().getTitleId());
            return false;
        }

        return true;
    }

    @Override
    public void cancel() {
        // A cancelled item returns to QUEUED with its session persisted. If a result already
        // exists, this only wakes execute.
        setResult(Downloadable.DownloadableState.QUEUED, true);
    }

    // Content Session Event Listener methods

    @Override
    public void onSessionEnding() {
        // do nothing
    }

    @Override
    public void onFatalError(@Nonnull final ContentException exception) {
        // Fatal errors and completion become results; whichever of these, cancel or an interrupt
        // comes first decides the outcome.
        setResult(Downloadable.DownloadableState.ERRORED, true);
    }

    @Override
    public void onDownloadComplete() {
        setResult(Downloadable.DownloadableState.COMPLETED, true);
    }

    @Override
    public void onDownloadStart(final long fragmentOffset) {
        // do nothing
    }

    @Override
    public void onContentFragmentDownloaded(@Nonnull final SampleType sampleType,
            final long fragmentOffset,
            final long fragmentSize) {
        // do nothing
    }

    @Override
    public void onContentMetadataAcquired(@Nonnull final String manifestXml) {
        // do nothing
    }

    @Override
    public void onAuxiliaryDownloadEligibilityStateChanged(final boolean isAuxiliaryDownloadEligible) {
        // do nothing
    }

    // Private stuff

    /**
     * Sets the result of this cache operation.
     */
    private void setResult(final Downloadable.DownloadableState newState, final boolean persistSession) {
        synchronized (mMonitor) {
            // Only the first outcome is kept; later calls just notify.
            if (mResult == null) {
                // Session data is null when not requested or before a session exists.
                final ContentSession sessionData = persistSession ? mContentSession : null;
                mResult = new Result(newState, sessionData, Optional.fromNullable(mOfflineKeyId));
            }
            // notifyAll runs even if a result already existed, so a waiting execute always
            // rechecks.
            mMonitor.notifyAll();
        }
    }
}
