/*
 * Wraps one linear creative from a VAST response as a playable ad clip: it picks a media file,
 * caches it through the ad URI proxy, builds a video presentation for it, and fires VAST tracking
 * beacons and QoS metrics while it plays. The expected order of calls is initialize, then
 * optionally preload, then createPresentation, then onPrepared once the player is ready, and
 * finally releasePresentation and clearPreloadedContent. The clip keeps shared state between these
 * steps: preload records the cache URI, estimated size and persistence, and createPresentation
 * reads them back to tell a cache hit from a miss. Tracking calls are queued on the injected
 * executor and read the player position when they run, falling back to zero when there is no
 * player.
 */
package com.amazon.avod.media.ads.internal;

import android.text.TextUtils;

import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.AdSkipInfo;
import com.amazon.avod.ads.api.Beacon;
import com.amazon.avod.ads.api.CreativeLinear;
import com.amazon.avod.ads.api.Duration;
import com.amazon.avod.ads.api.MediaFile;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.DataRate;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.MimeTypes;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.framework.uriproxy.EnhancedURI;
import com.amazon.avod.media.framework.util.HostNameMatcher;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.VideoAttributes;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.monitoring.TimelineMonitoringTask;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackStateTracker;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.playback.PlaybackAdStateChangeListener;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.playback.AdPlaybackCompletedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackLoadedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackPausedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackPlayingEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleTimerMetric;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents an ad clip supplied by a VAST (Video Ad Serving Template) response.
 */
public class AdManagerBasedAdClip implements AdClip {

    // Prefix of the reporting tag of the ad's video presentation
    private static final String TAG_PREFIX = "AD:";
    /**
     * Status words placed in the profiler type lists of each beacon timer metric.
     */
    private static final String PMET_STATUS_SUCCESS = "Success";
    private static final String PMET_STATUS_FAILURE = "Failure";

    /**
     * Timer names for profiler metrics: one for VAST tracking events, one for impressions.
     */
    private static final String PMET_TRACKING_EVENT = "TrackingAdEvent";
    private static final String PMET_TRACKING_IMPRESSION = "TrackingAdImpression";

    /**
     * The order matters: findValidMediaFiles sorts by index in this list, so mp4 is preferred over
     * jpeg, and jpeg over png.
     */
    private static final List<String> SUPPORTED_MIME_TYPES = Lists.newArrayList("video/mp4", "image/jpeg", "image/png");

    // Average image compression ratio used for the ad cache file size estimate
    static final int AVG_IMAGE_COMPRESSION_RATIO = 20;

    // Bytes per pixel in image 
    static final int BYTES_PER_PIXEL = 4;

    /**
     * Set by createPresentation or setVideoPresentation and cleared by releasePresentation;
     * getPlayer and getPlayHead depend on it.
     */
    private VideoPresentation mPresentation;
    private final VideoPresentationFactory mPresentationFactory;
    private final ExecutorService mExecutor;
    private final AdUriProxy mUriProxy;
    private final AdErrorReporter mAdErrorSender;
    /**
     * Taken from the reporters passed to createPresentation; the state listener checks it for null
     * because player callbacks may come before it is set.
     */
    private AloysiusPlaybackReporter mAloysiusPlaybackReporter;

    /**
     * Both are set by initialize, and almost every other method dereferences them, so initialize
     * must run first.
     */
    private AdInfo mAdInfo;
    private CreativeLinear mCreativeLinear;
    /**
     * URI passed along with every beacon; it is assigned only on the cache-miss path of
     * createPresentation.
     */
    private URI mMediaUri;
    /**
     * Reporter of the presentation, captured in onPrepared; until then the QoS helpers skip their
     * metric.
     */
    private PlaybackEventReporter mReporter;
    private boolean mIsPlayed = false;
    /**
     * Skip info given by the caller, which getAdSkipInfo prefers over the creative's own when the
     * config does not enable ad master.
     */
    private AdSkipInfo mParentSkipInfo;
    private boolean mIsPrepared = false;
    /**
     * Cache key for this clip in the URI proxy. It is null before preload, after
     * clearPreloadedContent, and after a cache miss in createPresentation; preload returns early
     * while it is set.
     */
    private EnhancedURI mPreloadedUri;
    /**
     * Both are recorded by preload so that createPresentation can pass the same size and
     * persistence to delayLoad after a miss.
     */
    private boolean mIsPersistent = false;
    private int mEstimatedSize;
    /**
     * Target bitrate, read from config in initialize, that preload passes to the chooser.
     */
    private int mCacheBitrateKbps;
    private final AdsConfig mAdsConfig;
    private final AdClipMediaFileChooser mMediaFileChooser;
    /**
     * Chosen by preload at the cache bitrate, or by findBestMediaFile on a cache miss;
     * createPresentation reads its size, bitrate and MIME type.
     */
    private MediaFile mSelectedMediaFile;
    /**
     * Set true only when createPresentation finds the preloaded URI in the proxy; sendAdCacheQos
     * uses it to choose hit or miss.
     */
    private boolean mIsAdCacheHit = false;

    /**
     * Event bus through which playback events are reported.
     */
    @Nonnull
    private final QOSCommunicationService mQOSCommunicationService;

    private final AloysiusPlaybackStateTracker mAloysiusPlaybackStateTracker;

    /**
     * Added to the player by createPresentation. Each callback posts the matching ad playback
     * event to the QoS event bus and, once createPresentation has set the Aloysius reporter, hands
     * the same event object to it.
     */
    private final PlaybackAdStateChangeListener mAdStateChangeListener = new PlaybackAdStateChangeListener() {
        @Override
        public void onAdPlaybackLoaded() {
            final AdPlaybackLoadedEvent adPlaybackLoadedEvent = new AdPlaybackLoadedEvent();
            mQOSCommunicationService.getEventTransport().postEvent(adPlaybackLoadedEvent);

            if (mAloysiusPlaybackReporter != null) {
                mAloysiusPlaybackReporter.handlePlaybackLoadedEvent(adPlaybackLoadedEvent);
            }
        }

        @Override
        public void onAdPlaybackPaused() {
            final AdPlaybackPausedEvent adPlaybackPausedEvent = new AdPlaybackPausedEvent();
            mQOSCommunicationService.getEventTransport().postEvent(adPlaybackPausedEvent);

            if (mAloysiusPlaybackReporter != null) {
                mAloysiusPlaybackReporter.handlePlaybackPausedEvent(adPlaybackPausedEvent);
            }
        }

        @Override
        public void onAdPlaybackPlaying() {
            // When the config suppresses clip start/stop reporting and the tracker is not in
            // AdPaused, no playing event is posted; in every other case the else branch posts one.
            AloysiusPlaybackStateTracker.PlaybackState playerCurrentState = mAloysiusPlaybackStateTracker.getPlayerCurrentState();
            if (mAdsConfig.shouldSuppressAdClipStartStopReporting()
                    && playerCurrentState != AloysiusPlaybackStateTracker.PlaybackState.AdPaused) {
                if (mAdsConfig.isAdsAloysiusStateTransitionEnabled()
                        && playerCurrentState == AloysiusPlaybackStateTracker.PlaybackState.AdPaused) {
                    mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.AdResume);
                }
            } else {
                final AdPlaybackPlayingEvent adPlaybackPlayingEvent = new AdPlaybackPlayingEvent();
                mQOSCommunicationService.getEventTransport().postEvent(adPlaybackPlayingEvent);

                if (mAloysiusPlaybackReporter != null) {
                    mAloysiusPlaybackReporter.handlePlaybackPlayingEvent(adPlaybackPlayingEvent);
                }
            }
        }

        @Override
        public void onAdPlaybackCompleted() {
            // Completion is posted only when start/stop reporting is not suppressed, matching the
            // suppression of the playing event above.
            if (!mAdsConfig.shouldSuppressAdClipStartStopReporting()) {
                final AdPlaybackCompletedEvent adPlaybackCompletedEvent = new AdPlaybackCompletedEvent();
                mQOSCommunicationService.getEventTransport().postEvent(adPlaybackCompletedEvent);

                if (mAloysiusPlaybackReporter != null) {
                    mAloysiusPlaybackReporter.handlePlaybackCompletedEvent(adPlaybackCompletedEvent);
                }
            }
        }
    };

    AdManagerBasedAdClip(final VideoPresentationFactory presentationFactory,
            final ExecutorService executorService,
            final AdUriProxy uriProxy,
            final AdErrorReporter adErrorSender,
            final AdsConfig adsConfig,
            final AdClipMediaFileChooser mediaFileChooser,
            @Nonnull final QOSCommunicationService qosCommunicationService,
            @Nonnull final AloysiusPlaybackStateTracker aloysiusPlaybackStateTracker) {
        mPresentationFactory = presentationFactory;
        mExecutor = executorService;
        mUriProxy = uriProxy;
        mAdErrorSender = adErrorSender;
        mAdsConfig = adsConfig;
        mMediaFileChooser = mediaFileChooser;
        mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService, "qosCommunicationService");
        mAloysiusPlaybackStateTracker = Preconditions.checkNotNull(aloysiusPlaybackStateTracker, "aloysiusPlaybackStateTracker");
    }

    public AdManagerBasedAdClip(final VideoPresentationFactory presentationFactory,
                                final ExecutorService executorService,
                                final AdUriProxy uriProxy,
                                final AdsConfig adsConfig,
                                final AdClipMediaFileChooser mediaFileChooser,
                                @Nonnull final QOSCommunicationService qosCommunicationService) {
        // Creates an AdErrorReporter on the same executor that runs the beacons, and uses the
        // shared AloysiusPlaybackStateTracker instance.
        this(presentationFactory,
                executorService,
                uriProxy,
                new AdErrorReporter(executorService),
                adsConfig,
                mediaFileChooser,
                qosCommunicationService, AloysiusPlaybackStateTracker.getInstance());
    }

    /**
     * Throws NullPointerException when the creative or its AdInfo is null, so the clip is never
     * left half-initialized with a creative but no ad info.
     */
    public void initialize(final CreativeLinear creativeLinearRendition, @Nullable final AdSkipInfo parentSkipInfo) {
        mCreativeLinear = Preconditions.checkNotNull(creativeLinearRendition);
        mAdInfo = Preconditions.checkNotNull(mCreativeLinear.getAdInfo());
        mCacheBitrateKbps = mAdsConfig.getCacheBitrateKbps();
        mParentSkipInfo = parentSkipInfo;

        final List<MediaFile> mediaFiles = mCreativeLinear.getMediaFiles();
        if (mediaFiles != null) {
            // Print all of the media files for debugging
            DLog.logf("Available Ad MediaFiles:");
            for (final MediaFile mediaFile : mediaFiles) {
                DLog.logf(mediaFile.toString());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VideoPlayer getPlayer() {
        // Null until createPresentation succeeds and again after releasePresentation; callers such
        // as getPlayHead must handle that.
        if (mPresentation != null) {
            return mPresentation.getPlayer();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AdSkipInfo getAdSkipInfo() {
        // The order of precedence is config skip info when ad master is enabled, then the parent's
        // skip info, then the creative's.
        Preconditions.checkNotNull(mCreativeLinear, "getAdSkipInfo should be called after clip is initialized");
        if (mAdsConfig.getAdMasterEnabled()) {
            return mAdsConfig.getAdSkipInfo();
        } else if (mParentSkipInfo != null) {
            return mParentSkipInfo;
        } else {
            return mCreativeLinear.getAdSkipInfo();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAddToWatchListEnabled() {
        // Ad master mode takes the setting from config instead of from the creative.
        if (mAdsConfig.getAdMasterEnabled()) {
            return mAdsConfig.getAddToWatchlistEnabled();
        } else {
            return mCreativeLinear.isAddToWatchListEnabled();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean infoUrlIsSafe() {
        final String infoUrl = getInfoUrl();

        // With no info URL there is nothing to open, so the check passes.
        if (infoUrl == null) {
            return true;
        }

        final Set<String> blacklistUrls = mAdsConfig.getBlacklistUrls();
        final Set<String> whitelistUrls = mAdsConfig.getWhitelistUrls();

        try {
            // A non-empty whitelist takes precedence: the URL must match one of its hosts, and the
            // blacklist is ignored. Only with an empty whitelist does a blacklist match reject the
            // URL.
            if (!whitelistUrls.isEmpty()) {
                return new HostNameMatcher(whitelistUrls).matches(infoUrl);
            } else {
                return !new HostNameMatcher(blacklistUrls).matches(infoUrl);
            }
        } catch (MalformedURLException e) {
            // A URL that cannot be parsed is rejected instead of letting the exception reach the
            // caller.
            DLog.exceptionf(e, "Error while checking if an ad's click through URL (%s) was safe", infoUrl);
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendError(final AdInfoErrorCode adInfoErrorCode) {
        // The error goes two ways: to the ad server through the error reporter, and as a retriable
        // playback error at offset zero whose content error is mapped from the ad error code.
        mAdErrorSender.sendError(mAdInfo, adInfoErrorCode);
        mQOSCommunicationService.getEventTransport().postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO,
                new ContentException(convertAdInfoErrorToContentError(adInfoErrorCode),
                        String.format("AdInfoErrorCode: %s", adInfoErrorCode))));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getInfoUrl() {
        // Ad master mode replaces the creative's click-through with the learn-more URL from
        // config.
        if (mAdsConfig.getAdMasterEnabled()) {
            return mAdsConfig.getAdMasterInjectedLearnMoreURL();
        } else if (mCreativeLinear.getClickThroughUri() != null) {
            return mCreativeLinear.getClickThroughUri().toString();
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPlayed() {
        return mIsPlayed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPreloaded() {
        // True only while the proxy still holds the recorded cache URI; the URI is null after a
        // cache miss or clearPreloadedContent.
        return mUriProxy.contains(mPreloadedUri);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendInfoUrlClickedEvent() {
        DLog.logf("Sending VAST event(ClickTracking) for ad(%s)", mAdInfo.getAdId());
        // The play head is read when the task runs on the executor, not when the click happens.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mCreativeLinear.sendClickThroughEvent(getPlayHead(), mMediaUri);
                } catch (final AdNetworkException e) {
                    DLog.exceptionf(e, String.format("Failure to send info url clicked event for %s", mAdInfo.getAdId()));
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendAddToWatchListClickedEvent() {
        DLog.logf("Sending VAST event(ClickTracking) for ad(%s)", mAdInfo.getAdId());
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mCreativeLinear.sendAddToWatchlistClickEvent(getPlayHead(), mMediaUri);
                } catch (final AdNetworkException e) {
                    DLog.exceptionf(e, "Failure to send AddToWatchList clicked event for %s", mAdInfo.getAdId());
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TimeSpan getDuration() {
        // Duration is converted from the creative's own Duration type into a TimeSpan through
        // milliseconds.
        return TimeSpan.fromMilliseconds(mCreativeLinear.getDuration().getTotalMilliseconds());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendStartEvent(final String offerType) {
        // The impression is queued before creativeView and start, then the cache hit/miss QoS;
        // each one runs as a separate executor task.
        sendImpression(offerType);
        sendEvent(VastTrackingEventType.creativeView, offerType);
        sendEvent(VastTrackingEventType.start, offerType);
        sendAdCacheQos();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendCompleteEvent(final String offerType) {
        sendEvent(VastTrackingEventType.complete, offerType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendCloseEvent(final String offerType) {
        sendEvent(VastTrackingEventType.close, offerType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendPauseEvent(final String offerType) {
        sendEvent(VastTrackingEventType.pause, offerType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendResumeEvent(final String offerType) {
        sendEvent(VastTrackingEventType.resume, offerType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendSkipClipEvent(final String offerType) {
        // Queues the skip beacon before the skip QoS, which captures the play head at once.
        sendEvent(VastTrackingEventType.skip, offerType);
        sendAdSkipQos();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendMuteEvent(final String offerType) {
        sendEvent(VastTrackingEventType.mute, offerType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendUnmuteEvent(final String offerType) {
        sendEvent(VastTrackingEventType.unmute, offerType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void scheduleTimelineEvents(final TimelineMonitor timelineMonitor) {
        // Each beacon's offset is resolved using the clip's total duration in milliseconds, then
        // scheduled on the current player; when the monitor reaches that position it queues the
        // beacon through sendBeacon.
        for (final Beacon beacon : mCreativeLinear.getTimeBasedBeacons()) {
            final TimeSpan timeSpan = TimeSpan.fromMilliseconds(beacon.getOffset()
                    .getDuration(mCreativeLinear.getDuration().getTotalMilliseconds())
                    .getTotalMilliseconds());

            timelineMonitor.scheduleTask(getPlayer(), new TimelineMonitoringTask(new Runnable() {
                @Override
                public void run() {
                    sendBeacon(beacon);
                }
            }, timeSpan));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void preload(final TimeSpan preloadAhead, final boolean isPrimeExperience, final String consumptionId) {
        // Makes preloading idempotent: a second call while a cache URI is recorded does nothing.
        if (mPreloadedUri != null) {
            return;
        }

        final List<MediaFile> validMediaFiles = findValidMediaFiles(mCreativeLinear.getMediaFiles());

        if (!validMediaFiles.isEmpty()) {
            // Picks among supported files at the configured cache bitrate; a null result leaves
            // nothing recorded, so a later preload call can try again.
            mSelectedMediaFile = mMediaFileChooser.findMediaFileOfQuality(validMediaFiles, mCacheBitrateKbps);
            if (mSelectedMediaFile != null) {
                final int estimatedSize = estimateFileSize(mSelectedMediaFile, mCreativeLinear.getDuration());

                // The cache key comes from the ad server and the creative id, or the ad id when
                // the creative id is empty, and only when ad-id caching is enabled.
                mPreloadedUri = getEnhancedUri(mSelectedMediaFile, getUniqueIdForAd(), getAdServer(), mAdsConfig.isAdIdBasedCachingEnabled());

                DLog.logf("Ad cache pre-loading URI %s identifier %s, persistence %s", mPreloadedUri.getURI(), mPreloadedUri.getIdentifier(), Boolean.toString(isPrimeExperience));

                // Saved only after a file is chosen, because createPresentation reuses them for
                // delayLoad on a miss.
                mEstimatedSize = estimatedSize;
                mIsPersistent = isPrimeExperience;
                mUriProxy.load(mPreloadedUri, preloadAhead, estimatedSize, isPrimeExperience, consumptionId);
            } else {
                DLog.warnf("Ad pre-loading failed. Could not find a suitable MediaFile for: %s", mAdInfo.getAdId());
            }
        } else {
            DLog.warnf("Ad pre-loading failed. Could not find any valid MediaFiles for: %s", mAdInfo.getAdId());
        }
    }

    @Override
    public void clearPreloadedContent() {
        // Removes the cached entry from the proxy and forgets the URI, so isPreloaded becomes
        // false and preload can run again.
        if (mPreloadedUri != null) {
            mUriProxy.remove(mPreloadedUri);
            mPreloadedUri = null;
        }
    }

    /**
     * Terminates the presentation and clears the listeners of its player.
     */
    public void releasePresentation() {
        // Requires a presentation to exist. The player's listeners are cleared so no later
        // callback reaches this clip's state listener.
        mPresentation.terminate(false);

        final VideoPlayer player = mPresentation.getPlayer();
        if (player != null) {
            player.clearAllListeners();
        }

        mPresentation = null;
    }

    /**
     * Returns false only when a persistent clip was not cached and config says to skip such clips;
     * true means mPresentation and its listener are in place. Throws AdException when no usable
     * media file exists or the factory returns no presentation.
     */
    public boolean createPresentation(final String userWatchSessionId,
            final String consumptionId, 
            @Nonnull final PlaybackMediaEventReporters playbackMediaEventReporters) throws AdException {

        Preconditions.checkNotNull(playbackMediaEventReporters, "playbackMediaEventReporters");
        mAloysiusPlaybackReporter = playbackMediaEventReporters.getPlaybackReporter();

        // A null result means the preloaded content is not ready in the cache, so the clip must
        // stream from the network instead.
        final URI mediaUri = mUriProxy.lookup(mPreloadedUri, mIsPersistent);
        final String videoUrl;

        if (mediaUri == null) {
            // On a miss the pending load is cancelled and requeued as a delayed load with the size
            // and persistence recorded by preload, and the URI is forgotten so the clip counts as
            // not preloaded.
            mUriProxy.cancel(mPreloadedUri);
            mUriProxy.delayLoad(mPreloadedUri, mEstimatedSize, mIsPersistent, consumptionId);
            mPreloadedUri = null;

            // Skip a persistent ad clip that was not cached in time, if configured to do so
            if (mIsPersistent && mAdsConfig.getSkipMissedPrimePreRollAds()) {
                return false;
            }

            // Replaces the preload choice: a supported file already in the proxy wins, otherwise
            // the chooser picks by bandwidth, and the clip plays from the file's original URI.
            mSelectedMediaFile = findBestMediaFile(mCreativeLinear.getMediaFiles());
            mMediaUri = mSelectedMediaFile.getUri();
            videoUrl = mMediaUri.toString();
            DLog.logf("Ad cache miss %s", videoUrl);
        } else {
            videoUrl = mediaUri.toString();
            // On a hit the file chosen by preload is still in mSelectedMediaFile, and its width,
            // height and MIME type describe the cached URL.
            mIsAdCacheHit = true;
            DLog.logf("Ad cache hit %s", videoUrl);
        }

        final VideoResolution resolution = new VideoResolution(mSelectedMediaFile.getWidth(), mSelectedMediaFile.getHeight());
        final VideoAttributes.Builder attributesBuilder = VideoAttributes.newBuilder()
                .setResolution(resolution);

        // Bitrate is optional on a media file, so the attribute is only set when present.
        if (mSelectedMediaFile.getBitrateKbps() != null) {
            attributesBuilder.setBitrate(new DataRate(mSelectedMediaFile.getBitrateKbps(), DataUnit.KILOBITS));
        }

        final VideoAttributes videoAttributes = attributesBuilder.build();

        final VideoSpecification spec = VideoSpecification.newBuilder()
            .setAttributes(videoAttributes)
            .setAudioFormat(AudioFormat.STEREO)
            .setMediaQuality(MediaQuality.HIGHEST)
            .setMimeType(mSelectedMediaFile.getMimeType())
            .setStartTime(TimeSpan.ZERO)
            .setDuration(getDuration())
            .setUrl(videoUrl)
            .setReportingTag(TAG_PREFIX + mAdInfo.getAdId())
            .build();

        final VideoOptions videoOptions = VideoOptions.newBuilder().setUserWatchSessionId(userWatchSessionId).build();

        final VideoPresentation presentation = mPresentationFactory.newVideoPresentation(spec, null, videoOptions);
        if (presentation == null) {
            throw new AdException("Failed creating video presentation.");
        }
        mPresentation = presentation;
        final VideoPlayer player = mPresentation.getPlayer();
        if (player != null) {
            // The state listener turns player callbacks into ad playback events;
            // releasePresentation removes it again through clearAllListeners.
            player.addListener(mAdStateChangeListener);
        }

        return true;
    }

    public @Nullable VideoPresentation getPresentation() {
        return mPresentation;
    }

    /**
     * Lets a presentation be set directly without createPresentation.
     */
    void setVideoPresentation(final VideoPresentation videoPresentation) {
        mPresentation = videoPresentation;
    }

    public void setPlayed(boolean isPlayed) {
        mIsPlayed = isPlayed;
    }

    @Override
    public boolean isPrepared() {
        return mIsPrepared;
    }

    /**
     * Called once the presentation is ready; it requires mPresentation to be set. Capturing the
     * reporter here turns on the QoS metrics, which are silently dropped before this call.
     */
    public void onPrepared() {

        DLog.logf("AdManagerBasedAdClip onPrepared called with clip %s", this);
        mIsPrepared = true;

        mReporter = mPresentation.getReporter();
    }

    /**
     * @return the selected media file for this clip or null if none has been selected yet
     */
    public @Nullable
    MediaFile getSelectedMediaFile() {
        return mSelectedMediaFile;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getAdId() {
        if (mAdInfo != null) {
            return mAdInfo.getAdId();
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getAdSystem() {
        // Null before initialize; otherwise the ad server from the ad info, the same value
        // getAdServer returns.
        if (mAdInfo == null) {
            return null;
        }
        return mAdInfo.getAdServer();
    }

    @Nullable
    public String getAdServer() {
        if (mAdInfo != null) {
            return mAdInfo.getAdServer();
        } else {
            return null;
        }
    }

    private String getUniqueIdForAd() {
        // The creative id is preferred; null or empty falls back to the ad id, which is also used
        // as the cache key id.
        return !Strings.isNullOrEmpty(mCreativeLinear.getCreativeId()) ? mCreativeLinear.getCreativeId() : getAdId();
    }

    private List<MediaFile> findValidMediaFiles(final List<MediaFile> mediaFiles) {
        // Filter out media files with unsupported MIME types and order the rest by MIME type preference
        final List<MediaFile> filteredMediaFiles = Lists.newArrayList(mediaFiles);
        for (Iterator<MediaFile> it = filteredMediaFiles.iterator(); it.hasNext();) {
            final MediaFile mediaFile = it.next();

            if (!SUPPORTED_MIME_TYPES.contains(mediaFile.getMimeType())) {
                it.remove();
            }
        }
        // Collections.sort is stable, so files with the same MIME type keep their original
        // relative order. For example [image/png, video/mp4, video/webm] becomes [video/mp4,
        // image/png].
        Collections.sort(filteredMediaFiles, new Comparator<MediaFile>() {
            @Override
            public int compare(MediaFile lhs, MediaFile rhs) {
                return Integer.compare(SUPPORTED_MIME_TYPES.indexOf(lhs.getMimeType()), SUPPORTED_MIME_TYPES.indexOf(rhs.getMimeType()));
            }
        });

        return filteredMediaFiles;
    }

    private MediaFile findBestMediaFile(final List<MediaFile> mediaFiles) throws AdException {
        // An empty list is reported to the ad server and the event bus, then checkState throws
        // IllegalStateException instead of AdException.
        if (mediaFiles.isEmpty()) {
            mAdErrorSender.sendError(mAdInfo, AdInfoErrorCode.GENERAL_LINEAR_ERROR);
            mQOSCommunicationService.getEventTransport().postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO,
                    new ContentException(ContentException.ContentError.FILE_MISSING, "No media files found")));
            Preconditions.checkState(!mediaFiles.isEmpty(), "No media files found");
        }

        final List<MediaFile> validMediaFiles = findValidMediaFiles(mediaFiles);

        if (validMediaFiles.isEmpty()) {
            mAdErrorSender.sendError(mAdInfo, AdInfoErrorCode.MEDIA_FILE_NOT_SUPPORTED);
            mQOSCommunicationService.getEventTransport().postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO,
                    new ContentException(ContentException.ContentError.FILE_MISSING, "No appropriate media files present.")));
            throw new AdException("No appropriate media files present.");
        }

        // In MIME preference order, the first valid file whose cache URI the proxy already holds
        // is reused, so a copy cached under that key can still be played.
        for (MediaFile validMediaFile : validMediaFiles) {
            if (mUriProxy.contains(getEnhancedUri(validMediaFile, getUniqueIdForAd(), getAdServer(), mAdsConfig.isAdIdBasedCachingEnabled()))) {
                return validMediaFile;
            }
        }

        return mMediaFileChooser.findBestMediaFileForBandwidth(validMediaFiles);
    }

    private void sendImpression(final String offerType) {
        DLog.logf("Sending VAST event(impression) for ad(%s)", mAdInfo.getAdId());
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // start is read right after the stopwatch starts, so the span from start to end
                // covers just the impression call.
                final Stopwatch timer = Stopwatch.createStarted(Tickers.androidTicker());
                final long start = timer.elapsed(TimeUnit.MILLISECONDS);
                boolean hasException = false;
                try {
                    mAdInfo.sendImpression(getPlayHead(), mMediaUri);
                } catch (final AdNetworkException e) {
                    hasException = true;
                    DLog.exceptionf(e, String.format("Failure to send impression for %s", mAdInfo.getAdId()));
                    // A failed impression sends an AdBeaconError QoS metric and a profiler metric
                    // marked Failure; the exception is not rethrown.
                    sendImpressionFailureQos(e.getMessage());
                }
                timer.stop();
                final long end = timer.elapsed(TimeUnit.MILLISECONDS);
                reportPmetMetric(PMET_TRACKING_IMPRESSION, getImpressionPmetTypeList(offerType, hasException ? PMET_STATUS_FAILURE : PMET_STATUS_SUCCESS),
                        start, end);
            }
        });
    }

    private void sendEvent(final VastTrackingEventType event, final String offerType) {
        DLog.logf("Sending VAST event(%s) for ad(%s)", event, mAdInfo.getAdId());
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Stopwatch timer = Stopwatch.createStarted(Tickers.androidTicker());
                final long start = timer.elapsed(TimeUnit.MILLISECONDS);
                boolean hasException = false;
                try {
                    // Beacon failures are logged, reported as AdBeaconError QoS and timed as
                    // Failure, but never stop playback.
                    mCreativeLinear.sendTrackingEvent(event, getPlayHead(), mMediaUri);
                } catch (final AdNetworkException e) {
                    hasException = true;
                    DLog.exceptionf(e,  String.format("Failure to send VAST beacon of type(%s) for ad(%s)", event, mAdInfo.getAdId()));
                    sendImpressionFailureQos(e.getMessage());
                }
                timer.stop();
                final long end = timer.elapsed(TimeUnit.MILLISECONDS);
                reportPmetMetric(PMET_TRACKING_EVENT, getEventPmetTypeList(offerType, hasException ? PMET_STATUS_FAILURE : PMET_STATUS_SUCCESS, event),
                        start, end);
            }
        });
    }

    private void sendImpressionFailureQos(final String message) {
        final String subEventType  = "AdBeaconError";
        DLog.logf("Sending Ad QOS event (%s) for subEvent (%s)", "AdEvent", subEventType);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The null check covers calls made before onPrepared has captured the reporter.
                if (mReporter != null) {
                    mReporter.reportMetric("AdEvent", subEventType, null, message, null);
                }
            }
        });
    }

    private void sendAdCacheQos() {
        // Evaluated on the calling thread, so it reflects whether createPresentation had a cache
        // hit when start was sent.
        final String subEventType = mIsAdCacheHit ? "AdCacheHit" : "AdCacheMiss";
        DLog.logf("Sending Ad QOS event(%s) for subEvent(%s)", "AdEvent", subEventType);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mReporter != null) {
                    mReporter.reportMetric("AdEvent", subEventType, null, null, null);
                }
            }
        });
    }

    private void sendAdSkipQos() {
        final String subEventType  = "AdClipSkipped";
        // Append the ad play head.
        final String message = String.format("AdPlayHead: %d, AdClipDuration: %d", getPlayHead().getTotalMilliseconds(),
                getDuration().getTotalMilliseconds());

        DLog.logf("Sending Ad QOS event(%s) for subEvent(%s) : %s", "AdEvent", subEventType, message);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mReporter != null) {
                    mReporter.reportMetric("AdEvent", subEventType, null, message, null);
                }
            }
        });
    }

    private void sendBeacon(final Beacon beacon) {
        DLog.logf("Sending VAST event(%s) for ad(%s)", beacon.getEventType(), mAdInfo.getAdId());
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Timed beacons are only logged on failure, with no QoS or profiler metric,
                    // unlike sendEvent.
                    beacon.sendEvent(getPlayHead(), mMediaUri);
                } catch (final AdNetworkException e) {
                    DLog.exceptionf(e, String.format("Failure to send timed based beacon for %s", mAdInfo.getAdId()));
                }
            }
        });
    }

    private Duration getPlayHead() {
        // A missing player gives a play head of zero, so beacons sent before createPresentation or
        // after release report position 0.
        return getPlayer() != null ? new Duration(getPlayer().getCurrentPosition()) : new Duration(0L);
    }

    private ContentException.ContentError convertAdInfoErrorToContentError(final AdInfoErrorCode adInfoErrorCode) {
        // XML, schema and version errors map to MALFORMED_MANIFEST, timeouts to NETWORK_ERROR, a
        // missing media file to FILE_MISSING, and every other code to UNKNOWN_ERROR.
        switch (adInfoErrorCode) {
            case XML_PARSING_ERROR:
            case VAST_SCHEMA_VALIDATION_ERROR:
            case VAST_VERSION_NOT_SUPPORTED:
                return ContentException.ContentError.MALFORMED_MANIFEST;
            case WRAPPER_HTTP_TIMEOUT:
            case MEDIA_FILE_URI_TIMEOUT:
                return ContentException.ContentError.NETWORK_ERROR;
            case MEDIA_FILE_NOT_FOUND:
                return ContentException.ContentError.FILE_MISSING;
            default:
                return ContentException.ContentError.UNKNOWN_ERROR;
        }
    }

    /**
     * Estimate file size from its bitrate and duration.
     * For image file, estimate size using its dimensions compression ratio.
     */
    private int estimateFileSize(final MediaFile mediaFile, final Duration duration) {
        final String fileType = mediaFile.getMimeType();
        if (MimeTypes.isImageType(fileType)) {
            // Raw pixel bytes divided by the assumed compression ratio; for example 1920 × 1080 ×
            // 4 / 20 gives 414,720 bytes.
            return mediaFile.getHeight() * mediaFile.getWidth() * BYTES_PER_PIXEL / AVG_IMAGE_COMPRESSION_RATIO;
        } else if (MimeTypes.isVideoType(fileType)) {
            // Bitrate times whole seconds, truncated, in kilobits, then converted to bytes; for
            // example 2000 kbps for 30.9 s uses 30 s, or 60,000 kilobits.
            return (int) DataUnit.KILOBITS.toBytes(mediaFile.getBitrateKbps() * ((int) duration.getTotalSeconds()));
        }
        // MIME types that are neither image nor video get an estimate of zero.
        return 0;
    }

    private void reportPmetMetric(final String timerName, final ImmutableList<String> typeList, final long start, final long end) {
        Profiler.reportTimerMetric(new SimpleTimerMetric(timerName, typeList, start, end));
    }

    private ImmutableList<String> getImpressionPmetTypeList(final String offerType, final String status) {
        // For example offerType "X" with Success gives ["Metric", "X", "Success", "X-Success"], so
        // the metric can be grouped per offer, per status or both.
        return ImmutableList.of("Metric", offerType, status, String.format("%s-%s", offerType, status));
    }

    private ImmutableList<String> getEventPmetTypeList(final String offerType, final String status, final VastTrackingEventType eventType) {
        final String eventStr = eventType.toString();
        // For example "X", Success and start give ["Metric", "X", "start", "Success",
        // "X-start-Success", "X-Success"].
        return ImmutableList.of("Metric", offerType, eventStr, status, String.format("%s-%s-%s", offerType, eventStr, status), String.format("%s-%s", offerType, status));
    }

    /**
     * Create {@link EnhancedURI} from {@link MediaFile} with a cache key
     */
    @Nonnull
    static EnhancedURI getEnhancedUri(@Nonnull final MediaFile mediaFile, @Nullable String adId, @Nullable final String adServer, final boolean adIdCacheEnabled) {
        final String cacheKey;
        // The cache key is used only when the ad id and ad server are both non-empty and id-based
        // caching is on; for example server "srv" and id "123" give "srv-123". Otherwise the key
        // is null and the EnhancedURI carries only the media URI.
        if (!TextUtils.isEmpty(adId) && !TextUtils.isEmpty(adServer) && adIdCacheEnabled) {
            cacheKey = new StringBuilder(adServer).append("-").append(adId).toString();
        } else {
            cacheKey = null;
        }
        return new EnhancedURI(mediaFile.getUri(), cacheKey);
    }
}
