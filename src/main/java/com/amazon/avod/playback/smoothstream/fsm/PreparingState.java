package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.event.ContentEventSessionStarting;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturer;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestUploaderFactory;
import com.amazon.avod.content.smoothstream.manifest.acquisition.NoOpManifestCapturer;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.CacheRecord;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.LiveLanguageConfig;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.event.CacheStatusEvent;
import com.amazon.avod.playback.event.playback.InitialLoadingEvent;
import com.amazon.avod.playback.event.playback.PlaybackLoadedEvent;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.TimelineUtils;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.filter.DownloadFilterFactory;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.util.Collections;

import javax.annotation.Nonnull;

/**
 * Prepares the playback session for playback via direct content session.
 */
@Deprecated
class PreparingState extends PlayerLifecycleState {
    private final TimelineUtils mTimelineUtils;
    private final DownloadFilterFactory mDownloadFilterFactory;
    
    private Boolean mIsStateActive = false;
    private final Object mMutex = new Object();
    /*
     * Mechanism for timing prepare.
     */

    private final LifecycleProfiler mLifecycleProfiler;

    /**
     * @param parentStateMachine {@link PlayerLifecycleStateMachine} that owns this state.
     * @param playbackSessionResources Resources for the playback session.
     * @param playbackSessionContext Contextual information for the playback session.
     * @param downloadFilterFactory {@link DownloadFilterFactory} for determining which downloads to
     * interrogate.
     */
    public PreparingState(@Nonnull final PlayerLifecycleStateMachine parentStateMachine,
                          @Nonnull final PlaybackSessionResources playbackSessionResources,
                          @Nonnull final PlaybackSessionContext playbackSessionContext,
                          @Nonnull final TimelineUtils timeUtils,
                          @Nonnull DownloadFilterFactory downloadFilterFactory) {
        super(parentStateMachine, Type.PREPARING, playbackSessionResources, playbackSessionContext);
        mTimelineUtils = timeUtils;
        mDownloadFilterFactory = Preconditions.checkNotNull(downloadFilterFactory, "downloadFilterFactory");

        mLifecycleProfiler = playbackSessionResources.getLifecycleProfiler();
    }

    /**
     * @param parentStateMachine {@link PlayerLifecycleStateMachine} that owns this state.
     * @param playbackSessionResources Resources for the playback session.
     * @param playbackSessionContext Contextual information for the playback session.
     */
    public PreparingState(@Nonnull final PlayerLifecycleStateMachine parentStateMachine,
                          @Nonnull final PlaybackSessionResources playbackSessionResources,
                          @Nonnull final PlaybackSessionContext playbackSessionContext) {
        this(parentStateMachine, playbackSessionResources, playbackSessionContext, new TimelineUtils(), DownloadFilterFactory.getInstance());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void doEnter(@Nonnull final Trigger<Triggers.Type> trigger) throws MediaException {
        mLifecycleProfiler.initialize(mPlaybackSessionResources.getEventReporter().getPlaybackReporter());
        mLifecycleProfiler.start(ProfilerTags.PREPARE_TAG);

        // Set before the engine is asked to prepare, and the event handler is registered before
        // prepareContent, so a PlaybackLoadedEvent raised while preparing is handled rather than
        // dropped.
        synchronized (mMutex) {
            mIsStateActive = true;
        }
        // Any trigger other than Prepare fails here with IllegalArgumentException; the cast below
        // depends on it.
        Preconditions.checkArgument(trigger instanceof Triggers.Prepare, "trigger must be instance of Triggers.Preparing.");

        final Triggers.Prepare triggerData = (Triggers.Prepare)trigger;
        // The spec as requested; the adjusted copy below is used for the content session.
        final VideoSpecification requestedSpec = triggerData.getSpec();
        VideoSpecification spec = requestedSpec;
        File storagePath = triggerData.getStoragePath();        
        // The context keeps the spec as requested, before the stereo fallback or the download
        // overrides below.
        mPlaybackSessionContext.setVideoSpec(spec);

        final SmoothStreamingVideoPresentationEventReporter eventReporter =
                mPlaybackSessionResources.getEventReporter();
        final PlaybackEventTransport playbackEventTransport = mPlaybackSessionResources.getPlaybackEventTransport();
        eventReporter.bindForPlayback(playbackEventTransport);

        final PlayableContent playableContent = PlayableContent.newPlayableContent(spec);
        final TimeSpan startTime = spec.getStartTime();
        // The posted start time is the requested one; the later clamp to zero does not change this
        // event.
        playbackEventTransport.postEvent(new InitialLoadingEvent(startTime,
                playableContent.getTitleId(), playableContent.getUniqueIdentifier()));

        AudioVideoUrls audioVideoUrls = null;
        PlaybackDataSource dataSource = PlaybackDataSource.STREAMING;

        // Use the audio video URLs from the trigger, if any.
        if (triggerData.getAudioVideoUrls() != null) {
            audioVideoUrls = triggerData.getAudioVideoUrls();
        }

        // With no scheme string the type is null, leaving the choice of scheme to the controller.
        RendererSchemeType type = spec.getRendererSchemeTypeString() != null ?
                RendererSchemeType.fromSchemeString(spec.getRendererSchemeTypeString()).get() : null;

        final RendererScheme rendererScheme =
                mPlaybackSessionResources
                .getRendererSchemeController()
                .getRendererScheme(type, null);


        // Device defaults; a download's DRM record or the TNF config below may replace them.
        DrmScheme drmScheme = rendererScheme.getDrmFramework().getCurrentDrmScheme();
        RendererSchemeType rendererSchemeType = rendererScheme.getSchemeType();

        // Check if AC-3 is requested but not supported by this device.
        if (spec.getAudioFormat().isSurroundSound() &&
                !mPlaybackSessionResources.getPlaybackSupportEvaluator().isDolbyDigitalPlusSupported(rendererSchemeType)) {
            DLog.warnf("Requested AC-3 (Dolby 5.1) audio not supported by this device.  Falling back to STEREO.");
            // Copy the VideoSpec, only changing the audio format field to STEREO.
            spec = VideoSpecification.newBuilder(spec).setAudioFormat(AudioFormat.STEREO).build();
        }

        // Check if there is an offline download for this spec that we can play.
        final UserDownloadManager downloadManager = mPlaybackSessionResources.getDownloadManager();
        final Optional<User> currentUser = mPlaybackSessionResources.getIdentity().getHouseholdInfo().getCurrentUser();
        // Trailers never play from a download. The lookup uses the requested title ID and only
        // downloads visible to the current user, which may be absent.
        final Optional<UserDownload> userDownloadOptional = requestedSpec.isTrailer() ? Optional.<UserDownload>absent()
                : downloadManager.getDownloadForAsin(
                        requestedSpec.getTitleId(),
                        mDownloadFilterFactory.visibleDownloadsForUser(currentUser));
        final boolean optionalPresent = userDownloadOptional.isPresent();

        // Covers the download and cache lookups only; it ends before any URL fetch.
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "PreparingState.cacheManagerBlockingCall");

        String offlineKeyId = null;
        ContentSession cachedSession = null;
        boolean isCachedSessionReused = false;
        ContentSessionType sessionType;
        DeliveryType deliveryType;

        // A download replaces audio format, quality, MIME type and audio tracks with what was
        // downloaded, and plays as progressive playback.
        if (optionalPresent) {
            final UserDownload userDownload = userDownloadOptional.get();
            mPlaybackSessionContext.setDownload(userDownload);
            // The title's files are read from the download's folder unless the caller gave one.
            if (storagePath == null) {
                storagePath = userDownload.getStoragePath();
            }
            spec = VideoSpecification.newBuilder(spec)
                    .setAudioFormat(userDownload.getAudioFormat())
                    .setMediaQuality(userDownload.getDownloadQuality())
                    .setMimeType("video/aiv-asin")
                    .setAudioTrackIds(userDownload.getAudioTrackIds())
                    .build();
            dataSource = PlaybackDataSource.DOWNLOADED;
            sessionType = ContentSessionType.PROGRESSIVE_PLAYBACK;
            deliveryType = DeliveryType.DOWNLOAD;

            // Load information about this download.
            final Optional<String> url = userDownload.getUrl();
            final Optional<String> sessionId = userDownload.getSessionId();
            final ImmutableList<AudioTrackMetadata> audioTrackMetadataList =
                    userDownload.getAudioTrackMetadataList();
            // URLs are built only when both URL and session ID were stored; otherwise
            // audioVideoUrls keeps the trigger's value or stays null and is fetched below.
            if (url.isPresent() && sessionId.isPresent()) {
                final ContentUrl contentUrl = new ContentUrl(url.get(), sessionId.get());
                audioVideoUrls = new AudioVideoUrls(ImmutableList.of(contentUrl), audioTrackMetadataList,
                        null, Collections.emptyMap(), null, null);
            }

            // Get DRM and renderer attributes from the download record.
            final Optional<DrmRecord> drmRecord = userDownload.getDrmRecord();
            // When present, the record's scheme and renderer replace the device defaults, so
            // licensing and the session use the ones the download was recorded with.
            if (drmRecord.isPresent()) {
                final DrmRecord record = drmRecord.get();
                offlineKeyId = record.getOfflineKeyId();
                drmScheme = record.getDrmScheme();
                rendererSchemeType = record.getRendererSchemeType();
            }
        } else {
            // If the file is not being played from the download, check if there are any in progress
            // sessions that we can reuse.
            sessionType = ContentSessionType.STREAMING;
            deliveryType = DeliveryType.STREAMING;
            // For live, a session prestarted in the live cache is taken over: its dispatcher is
            // attached to this session's content event bus and its URLs replace any from the
            // trigger.
            if (ContentType.isLive(spec.getContentType())) {
                // Notify the live cache that playback is being prepared.
                mPlaybackSessionResources.getCacheManager().getLiveCache().notifyPlaybackPrepared(
                        spec.getTitleId());
                cachedSession = mPlaybackSessionResources.getCacheManager().getLiveCache().popFromCache(
                        spec.getTitleId());
                if (cachedSession != null) {
                    DLog.logf("Reusing the cached content session for live! titleId: %s",
                            spec.getTitleId());
                    final EventDispatcher eventDispatcher = cachedSession.getEventDispatcher();
                    eventDispatcher.registerEventBusHandler(
                            mPlaybackSessionResources.getContentManagementEventBus());
                    audioVideoUrls = cachedSession.getAudioVideoUrls();
                    dataSource = PlaybackDataSource.SESSION_PRESTARTED;
                    isCachedSessionReused = true;
                }
            }

            // Use the Cache Manager to check for in-progress streams & cache records.
            CacheRecord cacheRecord = mPlaybackSessionResources.getCacheManager().queryFor(spec);
            mPlaybackSessionResources.getPlaybackEventTransport().postEvent(
                    new CacheStatusEvent(spec, cacheRecord));

            // If an offlineKeyId was not found above using the download manager, query the
            // ContentCacheManager for one.
            if (cacheRecord == null || spec.isEmbedded()) {
                // There is no cache record present, or the file is being played embedded so we
                // should not attempt to fetch a valid key ID.
            } else {
                // Reached only for a non-null record with non-embedded playback; otherwise
                // offlineKeyId stays null and the data source is unchanged.
                offlineKeyId = cacheRecord.getOfflineKeyId();

                // The data source is updated only when the record carries URLs.
                if (cacheRecord.getAudioVideoUrls() != null) {
                    // Record URLs only fill a gap; trigger or reused-session URLs take precedence.
                    if (audioVideoUrls == null) {
                        audioVideoUrls = cacheRecord.getAudioVideoUrls();
                    }

                    // Update the data source based on the cache record.
                    if (cacheRecord.getSessionType() == ContentSessionType.LIVE_CACHE) {
                        if (cachedSession != null) {
                            dataSource = PlaybackDataSource.FULLY_CACHED_SESSION_PRESTARTED;
                        } else {
                            dataSource = PlaybackDataSource.FULLY_CACHED;
                        }
                    } else if (cacheRecord.beginsAtTimestamp(startTime)) {
                        // Non-live-cache records that don't begin at startTime leave the data
                        // source as set earlier (STREAMING or SESSION_PRESTARTED).
                        if (cacheRecord.getCacheState() ==
                                CacheRecord.RecordState.FULLY_CACHED) {
                            dataSource = PlaybackDataSource.FULLY_CACHED;
                        } else {
                            dataSource = PlaybackDataSource.PARTIALLY_CACHED;
                        }
                    }
                }

            }
        }
        Profiler.endTrace(traceKey);

        eventReporter.setDeliveryType(deliveryType);

        // Get the playback URLs (if not defined in the function body above)
        final String sessionId = mPlaybackSessionResources.getEventReporter().getUserWatchSessionId();
        // Fetched only when no trigger, download, reused-session or cache-record URLs were found;
        // for a download this uses PROGRESSIVE_PLAYBACK and the record's renderer type.
        if (audioVideoUrls == null) {
            audioVideoUrls = mPlaybackSessionResources.getContentUrlPolicyManager().getAudioVideoUrls(
                    spec,
                    sessionType,
                    sessionId,
                    mPlaybackSessionResources.getEventReporter().getPlaybackReporter(),
                    rendererSchemeType);
        }

        // Report the default audio language.
        final String defaultAudioLanguage = AudioTrackUtils.getDefaultLanguageCode(spec.getAudioTrackIds(),
                audioVideoUrls.getAudioTrackMetadataList());
        eventReporter.setAudioLanguage(defaultAudioLanguage);

        // Use the first content URL.
        final ContentUrl currentUrl = audioVideoUrls.getContentUrls().get(0);

        // Check if DRM fallback to Widevine is enabled for TNF URLs
        if(currentUrl.isTnf() &&
                (mPlaybackSessionResources.getPlaybackConfig().shouldUseWidevineForTnf()
                        || mPlaybackSessionResources.getPlaybackConfig().shouldForceMediaCodecMediaDrmForTnf())) {
            DLog.warnf("Falling back to use Widevine DrmScheme for TNF!");
            drmScheme = DrmScheme.WIDEVINE;
        }

        // Check if a RendererScheme fallback is enabled for TNF URLs
        if(currentUrl.isTnf()) {
            // If both force flags are set, OMXIL wins; the DRM override above applies with either
            // its own flag or the MediaCodec flag.
            if (mPlaybackSessionResources.getPlaybackConfig().shouldForceOmxForTnf()) {
                rendererSchemeType = RendererSchemeType.OMXIL;
            } else if (mPlaybackSessionResources.getPlaybackConfig().shouldForceMediaCodecMediaDrmForTnf()) {
                rendererSchemeType = RendererSchemeType.MEDIACODEC_MEDIADRM;
            }
        }

        // Check if URL is a Dash URL
        final boolean isUrlDash = ContentUrl.isDashUrl(currentUrl);

        // Only allow Widevine to be used in a DASH playback situation, otherwise use PlayReady.
        if (!isUrlDash && drmScheme == DrmScheme.WIDEVINE) {
            // Runs after the TNF override, so that override is undone for non-DASH URLs.
            DLog.warnf("Cannot use Widevine DrmScheme without DASH, reverting to PlayReady!");
            drmScheme = DrmScheme.PLAYREADY;
        }
        
        // For live streams, create a ManifestCapturer to take manifest snapshots.
        if (requestedSpec.isLiveStream()) {
            // Keyed off requestedSpec. The capturer goes to the engine and to any newly built
            // session; a reused live session keeps the one it was built with.
            mManifestCapturer = new ManifestCapturer(new ManifestUploaderFactory().createManifestUploader(), requestedSpec);
        } else {
            mManifestCapturer = new NoOpManifestCapturer();
        }

        final VideoPlaybackEngine playbackEngine = mPlaybackSessionResources.getVideoPlaybackEngineFactory()
                .createVideoPlaybackEngine(
                        rendererSchemeType,
                        drmScheme,
                        mPlaybackSessionResources.getMediaEventReportersMain().getPlaybackReporter(),
                        mPlaybackSessionResources.getMediaEventReportersMain().getAloysiusInteractionReporter(),
                        mManifestCapturer);

        mPlaybackSessionContext.setPlaybackEngine(playbackEngine);

        // Uses the audio format now in spec, including the stereo fallback or download format.
        playbackEngine.initialize(spec.getAudioFormat());
        
        playbackEngine.setSubtitlesEngine(mPlaybackSessionResources.getSubtitlesEngine());
        playbackEngine.setLifecycleProfiler(mLifecycleProfiler);

        // Single-file DASH downloads use a dedicated content session.
        if (isUrlDash &&
                mPlaybackSessionContext.getDownload() != null &&
                mPlaybackSessionContext.getDownload().getDownloadStoreType() ==
                                DownloadStoreType.SINGLE_FILE) {
            // Single-file DASH downloads get their own session type, built without the live
            // window, URL set ID or event bus.
            cachedSession = mPlaybackSessionResources.getContentSessionFactory().newSingleFileContentSession(
                    spec, storagePath, sessionType, audioVideoUrls, drmScheme, rendererSchemeType,
                    mLifecycleProfiler,
                    mPlaybackSessionResources.getEventReporter().getPlaybackReporter(),
                    mManifestCapturer);
        } else if (cachedSession == null) {
            // Built only when no live session was reused and no single-file session was made.
            cachedSession = mPlaybackSessionResources.getContentSessionFactory().newContentSession(
                    spec, storagePath, sessionType, audioVideoUrls, drmScheme, rendererSchemeType,
                    mLifecycleProfiler, mPlaybackSessionResources.getLiveWindowDuration(),
                    triggerData.getUrlSetId(),
                    mPlaybackSessionResources.getContentManagementEventBus(),
                    mPlaybackSessionResources.getEventReporter().getPlaybackReporter(),
                    mManifestCapturer);
        }

        // TeardownState shuts down the DRM session only when both of these are set.
        mPlaybackSessionContext.setDrmScheme(drmScheme);
        mPlaybackSessionContext.setRendererSchemeType(rendererSchemeType);

        // For a reused session this is the dispatcher already attached to the content event bus
        // above.
        final EventDispatcher eventDispatcher = cachedSession.getEventDispatcher();
        eventReporter.bindForContentSession(eventDispatcher);
        mPlaybackSessionResources.getContentEventAdapter()
                .initialize(eventDispatcher);

        mPlaybackSessionContext.setDataSource(dataSource);
        mPlaybackSessionContext.setContentSession(cachedSession);

        mLifecycleProfiler.end(ProfilerTags.PREPARE_TAG);
        mLifecycleProfiler.start(ProfilerTags.CONTENT_SESSION_BEGIN);

        // Allow the ContentSession to begin and perform initial setup.
        cachedSession.begin();

        // A restarting session skips engine preparation, licensing and the handler registration;
        // the state stays marked active. Teardown sends placeholder audio details for this case.
        if (cachedSession.isRestarting()) {
            // The session is restarting; stop preparing here.
            return;
        }

        // An inactive session after begin() is a failure: its own fatal error is rethrown if set,
        // otherwise SESSION_BEGIN_FAILED.
        if (!cachedSession.isActive()) {
            if (cachedSession.getLastFatalError() != null) {
                // This is a fatal error, break out now.
                throw cachedSession.getLastFatalError();
            } else {
                final String errorMessage = "ContentSession in an error state after calling begin()!";
                throw new ContentException(ContentException.ContentError.SESSION_BEGIN_FAILED, errorMessage);
            }
        }

        // Only for a reused live session; the event carries its current content URL.
        if (isCachedSessionReused) {
            eventDispatcher.postEvent(new ContentEventSessionStarting(
                    cachedSession.getContext(),
                    cachedSession.getProtocol(),
                    cachedSession.getContentUrlSelector().getCurrentContentUrl()));
        }

        // For live streams, report the mapped audio language of the session.
        if (cachedSession.getContext().getSpecification().isLiveStream()) {
            // Replaces the default language reported earlier with the live mapping of the
            // session's current audio language.
            final String defaultLanguage = LiveLanguageConfig.getInstance().getLanguageCodeMapping()
                    .get(cachedSession.getCurrentAudioLanguage());
            mPlaybackSessionResources.getEventReporter().setAudioLanguage(defaultLanguage);
        }

        mLifecycleProfiler.end(ProfilerTags.CONTENT_SESSION_BEGIN);
        
        // For fully cached non-live content, make sure the audio is cached as well.
        if (!ContentType.isLive(spec.getContentType()) &&
                dataSource == PlaybackDataSource.FULLY_CACHED) {
            // Expensive check that tries to prevent an issue where we may have partial audio
            // in the cache possibly because a fully cached title was played with different audio
            // track id's. Not checking for audio in a cache can result in playback attempting to
            // start with no audio.
            if (!cachedSession.verifyAudioCachedContent(startTime.getTotalNanoSeconds())) {
                // The context already holds FULLY_CACHED, so the downgraded value must be set
                // again.
                dataSource = PlaybackDataSource.FULLY_CACHED_NO_AUDIO;
                mPlaybackSessionContext.setDataSource(dataSource);
            }
        }

        // Example: a start at 50 min with a last resumable position of 40 min restarts at zero;
        // equal positions keep the start time. Live streams are never clamped here.
        final ContentSessionContext content = cachedSession.getContext();

        // If the requested start time is after the last resumable position, start from zero.
        if (!content.getSpecification().isLiveStream() &&
                mTimelineUtils.getLastResumablePosition(cachedSession).compareTo(startTime) < 0) {
            // Make sure the player is seeked to position zero.
            spec = VideoSpecification.newBuilder(spec)
                    .setStartTime(TimeSpan.ZERO)
                    .build();
        }

        // Live streams with a static manifest always start at zero; dynamic ones keep spec's start
        // time.
        final boolean isManifestDynamic = cachedSession.getContext().getManifest().isDynamic();
        VideoSpecification specToPrepare;

        // Live streams with a static manifest start from zero.
        if (content.getSpecification().isLiveStream() && !isManifestDynamic) {
            specToPrepare = VideoSpecification.newBuilder(spec)
                    .setStartTime(TimeSpan.ZERO)
                    .build();
        } else {
            specToPrepare = spec;
        }

        // Register to receive event dispatcher events
        mPlaybackSessionResources.getPlaybackEventTransport().registerEventBusHandler(this);

        // Instruct the player to load the data source at the given position.
        playbackEngine.prepareContent(specToPrepare, cachedSession);

        mPlaybackSessionResources.getBitrateChangeAdapter()
                .initialize(content);
        mPlaybackSessionResources.getDataCollector()
                .initialize(cachedSession.getEventDispatcher(), content);

        // Licensing runs after the engine was asked to prepare. A missing household user fails
        // even for a download, whose owner ID is used instead of the account ID.
        try {
            if (!currentUser.isPresent()) {
                throw new DrmLicensingException(LicenseError.AIV_DRM_USERID_NOT_PROVIDED);
            }
            String userId = optionalPresent ?
                    userDownloadOptional.get().getOwnerId() :
                    currentUser.get().getAccountId();

            // Initiate content licensing and store the offline key ID for use with offline playback.
            offlineKeyId = mPlaybackSessionResources.getLicenseAcquirer().doLicensing(
                    cachedSession, userId, drmScheme, rendererSchemeType, offlineKeyId);
            // Replaces any key ID taken from the download or cache record with the one licensing
            // returned.
            mPlaybackSessionContext.setOfflineKeyId(offlineKeyId);
        } catch (MediaException ex) {
            // Check if there was an attempt to playback an obsolete/non-existent Download
            final UserDownload ud = mPlaybackSessionContext.getDownload();
            // Only licensing errors during download playback are reported to the download manager;
            // every MediaException is rethrown.
            if (ud != null && ex instanceof DrmLicensingException) {
                mPlaybackSessionResources.getDownloadManager().onPlaybackLicenseError(ud, ((DrmLicensingException)ex).toLicenseQueryException(null), LicenseOperationCause.PLAYER_LICENSE_ERROR);
            }
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void exit(@Nonnull final Trigger<Triggers.Type> trigger) {
        // Unregistered first; the flag still guards an event already being delivered.
        mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
        synchronized (mMutex) {
            this.mIsStateActive = false;
        }        
    }
    
    @Subscribe
    public void onPreparedEvent(final PlaybackLoadedEvent playbackLoadedEvent) {
        // Acts only while active. Each PlaybackLoadedEvent restricts the session to buffered
        // content and requires a content session to be set, else IllegalStateException.
        synchronized (mMutex) {
            if (this.mIsStateActive) {
                mPlaybackSessionContext.notifyPrimaryPlayerPrepared();

                final ContentSession cachedSession = mPlaybackSessionContext.getContentSession();
                Preconditions.checkState(cachedSession != null);
                cachedSession.setPlaybackRestrictedToBufferedContent(true);
            }
        }
    }

    /**
     * Lets the state machine change the flag outside doEnter and exit, under the same lock as the
     * event handler.
     */
    void setIsStateActive(final boolean isStateActive) {
        synchronized (mMutex) {
            this.mIsStateActive = isStateActive;
        }        
    }
    
    /**
     * PREPARE spans entry until just before begin(); CS.begin spans begin() until the session has
     * started.
     */
    private static class ProfilerTags {
        private static final String PREPARE_TAG = "Prepare";
        private static final String CONTENT_SESSION_BEGIN = "CS.begin";
    }
}
