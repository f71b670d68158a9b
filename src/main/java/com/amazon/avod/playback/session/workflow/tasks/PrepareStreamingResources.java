/*
 * Sets up data sources for a streaming session and leaves download sessions untouched. It marks
 * the context and event reporter as streaming, posts the cache status for the requested spec, and
 * for live content tries to reuse a pre-started content session from the live cache. Audio/video
 * URLs come from the pre-started session or the context, then from the cache record. Failing both,
 * they are fetched through the player resources cache or the content URL policy manager, depending
 * on a per-client config flag. detectDataSource classifies the session from the cache record, the
 * URLs found before fetching and the pre-start flag, and both results are stored in the context.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.contentcache.CacheRecord;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.service.cache.PlayerResourcesCache;
import com.amazon.avod.media.service.cache.PlayerResourcesCacheRequest;
import com.amazon.avod.playback.event.CacheStatusEvent;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A task which acquires streaming URLs and prepares data sources. It also configures the
 * {@link PlaybackSessionContext} and {@link SmoothStreamingVideoPresentationEventReporter}.
 */
public class PrepareStreamingResources extends SimpleTask {
    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;
    /**
     * Used only when the per-client resources-state flag is on; the five-argument constructor
     * allows a different instance.
     */
    private final PlayerResourcesCache mPlayerResourcesCache;

    /**
     * @param eventBus - event bus for internal callbacks and notifications.
     * @param exceptionCallback - adapter which helps report task errors.
     * @param playbackSessionResources - container holding current resources for a playback session.
     * @param playbackSessionContext - data container for a playback session.
     */
    public PrepareStreamingResources(@Nonnull final EventBus eventBus,
                                     @Nonnull final ExceptionCallback exceptionCallback,
                                     @Nonnull final PlaybackSessionResources playbackSessionResources,
                                     @Nonnull final PlaybackSessionContext playbackSessionContext) {
        // Falls back to the singleton player resources cache.
        this(eventBus, exceptionCallback, playbackSessionResources, playbackSessionContext, PlayerResourcesCache.getInstance());
    }

    public PrepareStreamingResources(@Nonnull final EventBus eventBus,
                                     @Nonnull final ExceptionCallback exceptionCallback,
                                     @Nonnull final PlaybackSessionResources playbackSessionResources,
                                     @Nonnull final PlaybackSessionContext playbackSessionContext,
                                     @Nonnull final PlayerResourcesCache playerResourcesCache) {
        super(eventBus, exceptionCallback);
        this.mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        this.mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        this.mPlayerResourcesCache = Preconditions.checkNotNull(playerResourcesCache, "playerResourcesCache");
    }

    @Override
    @SuppressWarnings("checkstyle:methodlength")
    protected void execute() throws MediaException {

        //Downloads do not need to do any of the logic here, so escape early if this is a download
        if (this.mPlaybackSessionContext.getDownload() != null) {
            // Returns before any context field is set, so the data source, URLs and session type
            // are left as they were for downloads.
            return;
        }

        // Must precede the URL policy manager call, which reads this session type back from the
        // context.
        this.mPlaybackSessionContext.setContentSessionType(ContentSessionType.STREAMING);
        this.mPlaybackSessionContext.setDeliveryType(DeliveryType.STREAMING);

        final SmoothStreamingVideoPresentationEventReporter eventReporter = this.mPlaybackSessionResources.getEventReporter();
        eventReporter.setDeliveryType(DeliveryType.STREAMING);

        final VideoSpecification requestVideoSpec = Preconditions.checkNotNull(this.mPlaybackSessionContext.getVideoSpec(), "videoSpecification");

        final CacheRecord cacheRecord = this.mPlaybackSessionResources.getCacheManager().queryFor(requestVideoSpec);
        // The cache status is posted for every streaming request, including when queryFor found no
        // record.
        this.mPlaybackSessionResources.getPlaybackEventTransport().postEvent(new CacheStatusEvent(requestVideoSpec, cacheRecord));

        AudioVideoUrls audioVideoUrls = this.mPlaybackSessionContext.getAudioVideoUrls();

        // For live, reuse a pre-started content session from the live cache if there is one
        boolean isPreStartedLive = false;
        // Live caching is keyed by title id; the cache is notified before the pop.
        if (ContentType.isLive(requestVideoSpec.getContentType())) {
            //Tell the cache to expect a playback to start on this content
            this.mPlaybackSessionResources.getCacheManager().getLiveCache().notifyPlaybackPrepared(requestVideoSpec.getTitleId());

            final ContentSession contentSession = this.mPlaybackSessionResources.getCacheManager().getLiveCache().popFromCache(requestVideoSpec.getTitleId());
            if (contentSession != null) {
                DLog.logf("Reusing the cached content session for live!");
                this.mPlaybackSessionContext.setContentSession(contentSession);
                // Events from the reused session are routed to this playback's content management
                // event bus.
                contentSession.getEventDispatcher().registerEventBusHandler(this.mPlaybackSessionResources.getContentManagementEventBus());

                isPreStartedLive = true;
                // The reused session's URLs take precedence over any URLs already in the context.
                audioVideoUrls = contentSession.getAudioVideoUrls();
            }
        }

        // Embedded specs ignore the record for the key and URLs, but the record is still passed to
        // detectDataSource.
        if (cacheRecord != null && !requestVideoSpec.isEmbedded()) {
            this.mPlaybackSessionContext.setOfflineKeyId(cacheRecord.getOfflineKeyId());
            // Cached URLs only fill a gap and never replace URLs found earlier.
            if (audioVideoUrls == null) {
                audioVideoUrls = cacheRecord.getAudioVideoUrls();
            }
        }

        // Detect whether data is cached and what type
        final PlaybackDataSource dataSource = detectDataSource(cacheRecord, audioVideoUrls, requestVideoSpec, isPreStartedLive);
        // Classification happens before any URL fetch. For example, with a cache record but no
        // URLs yet, the cached branch is skipped and the result is STREAMING.
        this.mPlaybackSessionContext.setDataSource(dataSource);

        //Fetch content URLs if they weren't already found via cache or pre-start
        if (audioVideoUrls == null) {
            // The choice of URL source is made per client id from the playback config.
            if (this.mPlaybackSessionResources.getPlaybackConfig().getPlaybackGetResourcesStateEnabled(this.mPlaybackSessionContext.getVideoOptions().getClientId())) {
                // The request is keyed by title id, material type, primary audio track and
                // playback token; both get calls assume a result is present.
                final PlaybackResources playbackResources = this.mPlayerResourcesCache.getResources(new PlayerResourcesCacheRequest(
                        requestVideoSpec.getTitleId(),
                        VideoMaterialTypeUtils.fromPlayersContentType(requestVideoSpec.getContentType()),
                        requestVideoSpec.getPrimaryAudioTrackId(),
                        requestVideoSpec.getPlaybackToken())).get();
                audioVideoUrls = playbackResources.getAudioVideoUrls().get();
            } else {
                // The policy manager receives the STREAMING session type set above, the watch
                // session id, the playback reporter and the renderer scheme already in the
                // context.
                audioVideoUrls = this.mPlaybackSessionResources.getContentUrlPolicyManager().getAudioVideoUrls(
                        requestVideoSpec,
                        this.mPlaybackSessionContext.getContentSessionType(),
                        eventReporter.getUserWatchSessionId(),
                        eventReporter.getPlaybackReporter(),
                        this.mPlaybackSessionContext.getRendererSchemeType());
            }
        }

        // Every path is expected to leave the URLs non-null here; the default language is taken
        // from the requested track ids and the URLs' track metadata.
        eventReporter.setAudioLanguage(AudioTrackUtils.getDefaultLanguageCode(requestVideoSpec.getAudioTrackIds(), audioVideoUrls.getAudioTrackMetadataList()));
        // The URLs are stored last, so the context receives them whether they were reused, cached
        // or freshly fetched.
        this.mPlaybackSessionContext.setAudioVideoUrls(audioVideoUrls);
    }

    /**
     * Can detect between streaming, fully cached, partially cached, etc.
     */
    PlaybackDataSource detectDataSource(@Nullable final CacheRecord cacheRecord,
                                        @Nullable final AudioVideoUrls urls,
                                        @Nonnull final VideoSpecification playbackRequest,
                                        final boolean wasPreStarted) {
        // pre-started without cacherecord
        if (wasPreStarted && cacheRecord == null) {
            // A pre-started session with no record is SESSION_PRESTARTED whether or not URLs are
            // present.
            return PlaybackDataSource.SESSION_PRESTARTED;
        } else if (cacheRecord != null && urls != null) {
            // Cached results need both a record and URLs; a live-cache record counts as fully
            // cached regardless of start time or cache state.
            if (cacheRecord.getSessionType() == ContentSessionType.LIVE_CACHE) {
                if (wasPreStarted) {
                    return PlaybackDataSource.FULLY_CACHED_SESSION_PRESTARTED;
                } else {
                    return PlaybackDataSource.FULLY_CACHED;
                }
                // Cache that does not begin at the requested timestamp
            } else if (!cacheRecord.beginsAtTimestamp(playbackRequest.getStartTime())) {
                // For example, a fully cached record that does not begin at the requested start
                // time still yields STREAMING.
                return PlaybackDataSource.STREAMING;
            } else if (cacheRecord.getCacheState() == CacheRecord.RecordState.FULLY_CACHED) {
                return PlaybackDataSource.FULLY_CACHED;
            } else {
                // The record begins at the requested start time but is not fully cached.
                return PlaybackDataSource.PARTIALLY_CACHED;
            }
        }

        // Reached when the session was not pre-started and there is no record, or when a record
        // exists but the URLs are null.
        return PlaybackDataSource.STREAMING;
    }

}
